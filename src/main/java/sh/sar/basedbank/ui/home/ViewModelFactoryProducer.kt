/*
 * Adapts an activity into a function that supplies a ViewModel factory. Each invoke reads the
 * activity's factory again instead of keeping one captured at construction.
 */
package sh.sar.basedbank.ui.home

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/** Supplies the activity's default ViewModel factory. */
class ViewModelFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
