/*
 * Supplies the creation extras for activity-scoped view models: a caller-given extras lambda wins,
 * otherwise the host activity's default extras apply.
 */
package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val fragment: Fragment,
) : () -> CreationExtras {
    /**
     * requireActivity throws if the fragment is not attached, so invoke only while attached.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
