/*
 * Resumes a waiting coroutine with the trimmed OTP once it has six characters, dismissing the
 * dialog first.
 */
package sh.sar.basedbank.ui.home

import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class BmlOtpSubmitListener(
    private val input: EditText,
    private val dialog: AlertDialog,
    private val cont: CancellableContinuation<String?>,
) : View.OnClickListener {

    override fun onClick(v: View) {
        val text = input.text.toString().trim()
        // Any other length keeps the dialog open with an inline error, e.g. " 12345 " trims to
        // five characters.
        if (text.length != 6) {
            input.error = "Enter 6 digits"
            return
        }
        dialog.dismiss()
        if (cont.isActive) cont.resume(text)
    }
}
