package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

import sh.sar.basedbank.api.models.BankAccount

// Captures the confirm-transfer values and forwards them, together with the dialog and its container,
// to the fragment's startConfirmedTransfer.
class TransferConfirmedHandler(
    val isSrcBml: Boolean,
    val fragment: TransferFragment,
    val src: BankAccount,
    val destDisplay: String?,
    val amount: Double?,
    val amountStr: String?,
    val remarks: String?,
    val isSrcCard: Boolean,
    val isDestMib: Boolean,
    val currency: String?,
    val allAccounts: List<*>,
    val allContacts: List<*>,
    val capturedToPhoto: Bitmap?,
    val fromPhoto: Bitmap?,
    val unused: Boolean,
    val bankNameCapture: String?
) : (AlertDialog, FrameLayout) -> Any? {

    /**
     * Argument order must match startConfirmedTransfer exactly, since many neighbouring
     * parameters share a type and a swap would still compile. The dialog and container come last,
     * after the captured values.
     */
    override fun invoke(dialog: AlertDialog, container: FrameLayout): Any? {
        // Returns the Job that startConfirmedTransfer launches. The confirm dialog's callback is
        // typed to return Unit and drops it. fromPhoto and unused are forwarded as they are.
        return TransferFragment.startConfirmedTransfer(isSrcBml, fragment, src, destDisplay, amount,
            amountStr, remarks, isSrcCard, isDestMib, currency, allAccounts, allContacts, capturedToPhoto,
            fromPhoto, unused, bankNameCapture, dialog, container)
    }
}
