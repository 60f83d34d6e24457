package sh.sar.basedbank.ui.home

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Cancel => resume with null so the caller treats it as "no channel chosen."
 */
class BmlChannelCancelListener(
    private val cont: CancellableContinuation<String?>,
) : DialogInterface.OnCancelListener {

    override fun onCancel(di: DialogInterface) {
        // The isActive check keeps a second resume from throwing when another listener already
        // completed the continuation.
        if (cont.isActive) cont.resume(null)
    }
}
