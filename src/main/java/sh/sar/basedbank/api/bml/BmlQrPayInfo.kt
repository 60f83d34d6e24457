/*
 * Lookup result; merchantName holds narrative1, and merchantAddress holds the joined narratives.
 */
package sh.sar.basedbank.api.bml

data class BmlQrPayInfo(
    val requestId: String,
    val merchantName: String,
    val merchantAddress: String,
    val amount: Double,
    val currency: String,
)
