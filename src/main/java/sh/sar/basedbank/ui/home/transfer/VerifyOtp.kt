/*
 * Confirms a pending transfer with the user's OTP and the chosen auth channel. The outcome is
 * packed into a triple of a success flag, an error text and an optional receipt.
 */
package sh.sar.basedbank.ui.home.transfer

import java.io.IOException

import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.bml.BmlTransferClient
import sh.sar.basedbank.ui.home.TransferReceiptData
import sh.sar.basedbank.ui.home.transfer.BmlTransferHandler.PendingTransfer

internal suspend fun BmlTransferHandler.verifyOtp(
    sess: BmlSession,
    pending: PendingTransfer,
    otp: String,
    authMedia: String,
): Triple<Boolean, String, TransferReceiptData?> = try {
    val result = BmlTransferClient().confirmTransfer(
        session    = sess,
        debitAccount = pending.debitAccount,
        creditAccount = pending.creditAccount,
        amount = pending.amount,
        transferType = pending.transferType,
        currency = pending.currency,
        otp = otp,
        remarks = pending.remarks,
        bank = pending.bank,
        channel       = authMedia,
    )
    if (result.success) {
        // The receipt amount is formatted to two decimals, so 12.5 becomes 12.50. The destination
        // label falls back to the account number when the display name is blank.
        Triple(true, "", TransferReceiptData(
            bank = "BML", amount = "%.2f".format(pending.amount),
            currency = pending.currency, fromLabel = pending.src.accountBriefName,
            fromColorHex = "#0066A1",
            toLabel = pending.destDisplay.ifBlank { pending.destAccount },
            toAccount = pending.destAccount, toBank = pending.toBank,
            remarks = pending.remarks, bmlFromName = pending.src.accountBriefName,
            bmlReference = result.reference, bmlTimestamp = result.timestamp,
            bmlMessage = result.message,
        ))
    } else {
        Triple(false, result.errorMessage.ifBlank { "Transfer failed" }, null)
    }
} catch (e: Exception) {
    // An IOException is reported with the CONNECTIVITY marker instead of a message, so network
    // failures can be told apart from server errors. Other exceptions pass their own message
    // through.
    Triple(false, if (e is IOException) "CONNECTIVITY" else e.message ?: "Transfer failed", null)
}
