package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.bml.BmlMerchantTxnClient
import sh.sar.basedbank.util.PaymvQrParser

/**
 * Fetches the QR payload of a BML merchant transaction and returns its pay
 * target. Returns null when the payload can't be fetched or resolved.
 */
internal fun bmlMerchantTarget(transactionId: String): String? {
    // Any fetch exception is swallowed and treated the same as a missing payload.
    val payload = runCatching { BmlMerchantTxnClient().fetchQrPayload(transactionId) }.getOrNull()
        ?: return null
    return PaymvQrParser.bmlQrPayTarget(payload)
}
