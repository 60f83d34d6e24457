package sh.sar.basedbank.ui.home

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Dismiss button => resume with null so the caller treats it as "no channel chosen."
 */
class BmlChannelDismissListener(
    private val cont: CancellableContinuation<String?>,
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // Guarded because cancel and button listeners can both fire for one dialog, and a
        // continuation resumes once.
        if (cont.isActive) cont.resume(null)
    }
}
