package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Supplies the `CreationExtras` for `activityViewModels`: the producer's
 * extras if it returns any, otherwise the Activity's defaults.
 *
 * @property extrasProducer optional extras override.
 * @property fragment the fragment whose Activity provides the defaults.
 */
class HostActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment,
) : () -> CreationExtras {
    /**
     * A producer returning null falls back to the Activity defaults, the same as having no
     * producer at all.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke()
            ?: fragment.requireActivity().defaultViewModelCreationExtras
}
