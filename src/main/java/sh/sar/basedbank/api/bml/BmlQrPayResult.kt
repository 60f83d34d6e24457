/*
 * Outcome of confirmPayment; amount stays a string, and errorMessage is set on failure.
 */
package sh.sar.basedbank.api.bml

data class BmlQrPayResult(
    val success: Boolean,
    val merchant: String = "",
    val amount: String = "",
    val currency: String = "",
    val errorMessage: String = "",
)
