package sh.sar.basedbank.ui.home

import android.content.DialogInterface

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Dismiss button => resume with null so the caller treats it as "no OTP submitted."
 */
class BmlOtpDismissListener(
    private val cont: CancellableContinuation<String?>,
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // Guarded so this null does not follow a resume already made by another listener.
        if (cont.isActive) cont.resume(null)
    }
}
