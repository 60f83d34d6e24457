/*
 * Starts the pending transfer on the server through the chosen OTP channel, copying the stored
 * transfer details into the request.
 */
package sh.sar.basedbank.ui.home.transfer

import sh.sar.basedbank.api.bml.BmlOtpChannel
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.bml.BmlTransferClient
import sh.sar.basedbank.ui.home.transfer.BmlTransferHandler.PendingTransfer

internal suspend fun BmlTransferHandler.initiateOtpChannel(
    sess: BmlSession,
    pending: PendingTransfer,
    ch: BmlOtpChannel,
): Boolean = try {
    BmlTransferClient().initiateTransfer(
        session          = sess,
        debitAccount    = pending.debitAccount,
        creditAccount = pending.creditAccount,
        amount           = pending.amount,
        transferType     = pending.transferType,
        currency         = pending.currency,
        bank  = pending.bank,
        channel        = ch.channel,
    )
} catch (e: Exception) {
    // An exception is reported as false, the same value as an unsuccessful initiation, so callers
    // cannot tell the two cases apart.
    false
}
