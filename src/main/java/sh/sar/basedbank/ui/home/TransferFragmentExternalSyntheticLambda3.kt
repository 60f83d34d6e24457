package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

import sh.sar.basedbank.api.models.BankAccount

// Captures the confirm-transfer values and forwards them, together with the dialog and its container,
// to the fragment's dialog builder.
class TransferFragmentExternalSyntheticLambda3(
    val firstFlag: Boolean,
    val fragment: TransferFragment,
    val account: BankAccount,
    val firstText: String?,
    val number: Double?,
    val secondText: String?,
    val thirdText: String?,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthText: String?,
    val firstList: List<*>,
    val secondList: List<*>,
    val firstBitmap: Bitmap?,
    val secondBitmap: Bitmap?,
    val fourthFlag: Boolean,
    val fifthText: String?
) : (AlertDialog, FrameLayout) -> Any? {

    /**
     * Argument order must match openConfirmTransferDialogContent exactly, since many neighbouring
     * parameters share a type and a swap would still compile. The dialog and container come last,
     * after the captured values.
     */
    override fun invoke(dialog: AlertDialog, container: FrameLayout): Any? {
        return TransferFragment.openConfirmTransferDialogContent(firstFlag, fragment, account, firstText, number,
            secondText, thirdText, secondFlag, thirdFlag, fourthText, firstList, secondList, firstBitmap,
            secondBitmap, fourthFlag, fifthText, dialog, container)
    }
}
