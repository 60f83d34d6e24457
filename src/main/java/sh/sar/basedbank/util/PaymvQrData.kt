/*
 * Holds fields read from a payment QR string; each is null when its tag is absent.
 */
package sh.sar.basedbank.util

data class PaymvQrData(
    val accountNumber: String?,
    val amount: String?,
    val purpose: String?,
    val merchantName: String?,
)
