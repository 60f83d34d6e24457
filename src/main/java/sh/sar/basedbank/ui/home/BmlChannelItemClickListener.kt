/*
 * Resumes a suspended caller with the tapped entry's OTP channel, dismissing the selection dialog
 * first.
 */
package sh.sar.basedbank.ui.home

import android.view.View

import androidx.appcompat.app.AlertDialog

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import sh.sar.basedbank.api.bml.BmlOtpChannel

class BmlChannelItemClickListener(
    private val dialog: AlertDialog,
    private val cont: CancellableContinuation<String?>,
    private val channels: List<BmlOtpChannel>,
    private val i: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
        // Skipped when the coroutine already resumed or was cancelled, since resuming twice
        // throws.
        if (cont.isActive) cont.resume(channels[i].channel)
    }
}
