package sh.sar.basedbank.ui.home.transfer

import java.io.IOException

import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.bml.BmlTransferClient
import sh.sar.basedbank.ui.home.TransferReceiptData
import sh.sar.basedbank.ui.home.transfer.BmlTransferHandler.PendingTransfer

/**
 * Returns success flag, error text (empty on success) and a receipt only on success.
 */
internal suspend fun BmlTransferHandler.verifyOtp(
    sess: BmlSession,
    pending: PendingTransfer,
    otp: String,
    authMedia: String,
): Triple<Boolean, String, TransferReceiptData?> = try {
    val result = BmlTransferClient().confirmTransfer(
        session    = sess,
        originAccount = pending.debitAccount,
        destinationAccount = pending.creditAccount,
        amount = pending.amount,
        transferType = pending.transferType,
        currency = pending.currency,
        otp = otp,
        narrative = pending.remarks,
        beneficiaryName = pending.bank,
        authMedia       = authMedia,
    )
    if (result.success) {
        // Amount is formatted to two decimals, e.g. 12.5 becomes "12.50".
        Triple(true, "", TransferReceiptData(
            type = "BML", amount = "%.2f".format(pending.amount),
            currency = pending.currency, conversionCurrency = pending.src.accountBriefName,
            marginColor = "#0066A1",
            destinationLabel = pending.destDisplay.ifBlank { pending.destAccount },
            destinationId = pending.destAccount, destinationBank = pending.toBank,
            description = pending.remarks, sourceLabel = pending.src.accountBriefName,
            referenceNumber = result.reference, referenceDateTime = result.timestamp,
            beneficiaryDetails = result.message,
        ))
    } else {
        // A blank server error is replaced with a generic message.
        Triple(false, result.errorMessage.ifBlank { "Transfer failed" }, null)
    }
} catch (e: Exception) {
    // IOException maps to the "CONNECTIVITY" marker so callers can tell network loss from a
    // rejected transfer.
    Triple(false, if (e is IOException) "CONNECTIVITY" else e.message ?: "Transfer failed", null)
}
