package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the host Activity's default `ViewModelProvider.Factory` for
 * `activityViewModels`.
 *
 * @property fragment the fragment whose Activity provides the factory.
 */
class HostActivityFactoryProducer(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    /**
     * Looked up lazily through requireActivity, so it only works while the fragment is attached.
     */
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}
