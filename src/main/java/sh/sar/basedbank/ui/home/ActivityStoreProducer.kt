/*
 * Hands out the host activity's ViewModelStore, so fragments share view model instances with their
 * activity.
 */
package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityStoreProducer(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
