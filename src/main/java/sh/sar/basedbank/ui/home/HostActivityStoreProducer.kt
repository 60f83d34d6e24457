package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the host Activity's `ViewModelStore` for `activityViewModels`.
 *
 * @property fragment the fragment whose host Activity owns the VM store.
 */
class HostActivityStoreProducer(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    /**
     * Resolved on each call, so it throws if the fragment is not attached to an Activity.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
