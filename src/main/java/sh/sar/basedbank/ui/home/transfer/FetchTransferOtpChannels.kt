/*
 * Fetches the OTP channels offered for transfers, and returns an empty list when the request
 * throws, so no channels are offered.
 */
package sh.sar.basedbank.ui.home.transfer

import sh.sar.basedbank.api.bml.BmlAccountClient
import sh.sar.basedbank.api.bml.BmlOtpChannel
import sh.sar.basedbank.api.bml.BmlSession

internal suspend fun BmlTransferHandler.fetchTransferOtpChannels(
    sess: BmlSession,
): List<BmlOtpChannel> = try {
    BmlAccountClient().fetchTransferChannels(sess)
} catch (e: Exception) {
    emptyList()
}
