/*
 * Reacts to biometric prompt outcomes for a transfer: success runs the supplied confirm action
 * with the dialog and frame, and errors show a toast unless the user dismissed or cancelled the
 * prompt.
 */
package sh.sar.basedbank.ui.home

import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt

class BiometricPromptCallback(
    private val onConfirmed: (AlertDialog, FrameLayout) -> Unit,
    private val dialog: AlertDialog?,
    private val frame: android.widget.FrameLayout,
    private val fragment: TransferFragment,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // The dialog must be non-null by the time authentication succeeds, or this throws.
        onConfirmed(dialog!!, frame)
    }
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        when (errorCode) {
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_CANCELED,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> { /* no toast when the prompt is dismissed or cancelled */ }
            else -> Toast.makeText(fragment.requireContext(), errString, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * A single unrecognised attempt is ignored and the prompt stays open for another try.
     */
    override fun onAuthenticationFailed() {}
}
