/*
 * Adapts an activity into a function that supplies a ViewModelStore, reading the activity's
 * viewModelStore again on every invoke.
 */
package sh.sar.basedbank.ui.home

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** Supplies the activity's ViewModelStore. */
class ViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
