/*
 * Runs a transfer off the main thread, then updates the screen by outcome. transferOnIo runs on
 * Dispatchers.IO and returns a success flag, an error text and optional receipt data. The rest
 * resumes on the caller's context, where the binding, dialog and activity are touched.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.sar.basedbank.R
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.ReceiptStore

internal suspend fun TransferFragment.finishTransfer(
    dialog: AlertDialog,
    capturedToPhoto: Bitmap?,
    isSrcBml: Boolean, src: BankAccount, destDisplay: String, amountStr: String,
    remarks: String, bankNameCapture: String, amount: Double, isSrcCard: Boolean,
    isDestMib: Boolean, currency: String, allAccounts: List<BankAccount>,
    allContacts: List<BankContact>
) {
    val (success, error, receiptData) = withContext(Dispatchers.IO) {
        transferOnIo(
            isSrcBml, src, destDisplay, amountStr, remarks, bankNameCapture, amount,
            isSrcCard, isDestMib, currency, allAccounts, allContacts
        )
    }
    // Re-enabled before branching, so the button comes back whatever the outcome.
    binding.btnTransfer.isEnabled = true

    if (success && receiptData != null) {
        // The receipt is stored before the form is cleared and the receipt screen opens.
        ReceiptStore.save(requireContext(), receiptData)
        clearForm()
        val act = requireActivity() as HomeActivity
        act.triggerRefresh()
        dialog.dismiss()
        act.showWithBackStack(TransferReceiptFragment.newInstance(receiptData, capturedToPhoto))
    } else if (!success) {
        dialog.dismiss()
        // "CONNECTIVITY" is a marker string and is never shown. It becomes the activity's
        // no-internet banner. Any other error text is shown as a toast.
        if (error == "CONNECTIVITY") {
            (activity as? HomeActivity)?.showConnectivityBanner(
                getString(R.string.connectivity_no_internet)
            )
        } else {
            Toast.makeText(requireContext(), error, Toast.LENGTH_LONG).show()
        }
    } else {
        // Sent, with no receipt to show: the dialog closes and the form is cleared all the same,
        // so the transfer is not sent again.
        dialog.dismiss()
        clearForm()
        (requireActivity() as HomeActivity).triggerRefresh()
        Toast.makeText(requireContext(), R.string.transfer_sent, Toast.LENGTH_LONG).show()
    }
}
