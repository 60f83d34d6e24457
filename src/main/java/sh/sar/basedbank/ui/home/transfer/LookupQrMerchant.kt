/*
 * Looks up the payment request behind a scanned QR target, and wraps any thrown exception in a
 * failed Result.
 */
package sh.sar.basedbank.ui.home.transfer

import sh.sar.basedbank.api.bml.BmlQrPayClient
import sh.sar.basedbank.api.bml.BmlQrPayInfo
import sh.sar.basedbank.api.bml.BmlSession

internal suspend fun BmlTransferHandler.lookupQrMerchant(
    session: BmlSession,
    payTarget: String,
): Result<BmlQrPayInfo> = runCatching {
    BmlQrPayClient().lookupPayRequest(session, payTarget)
}
