package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/** Supplies the host activity's `viewModelStore`, looked up on every call. */
class ActivityViewModelStoreProvider(
    private val fragment: Fragment,
) : () -> androidx.lifecycle.ViewModelStore {

    /**
     * requireActivity throws when the fragment is not attached, so call only while attached.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
