package sh.sar.basedbank.ui.home

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Cancel => resume with null so the caller treats it as "no OTP submitted."
 */
class BmlOtpCancelListener(
    private val cont: CancellableContinuation<String?>,
) : DialogInterface.OnCancelListener {

    override fun onCancel(di: DialogInterface) {
        // Guarded so a resume already made by the submit or dismiss listener is not repeated,
        // which would throw.
        if (cont.isActive) cont.resume(null)
    }
}
