package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

/** Supplies the producer's extras, falling back to the host activity's `defaultViewModelCreationExtras`. */
class ActivityViewModelExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) : () -> CreationExtras {

    /**
     * A null producer, or a producer returning null, both fall back to the activity's extras;
     * requireActivity throws if detached.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
