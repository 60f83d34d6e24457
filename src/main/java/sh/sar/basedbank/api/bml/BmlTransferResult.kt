/*
 * Holds a confirmed transfer's outcome; failures fill only errorMessage.
 */
package sh.sar.basedbank.api.bml

data class BmlTransferResult(
    val success: Boolean,
    val reference: String = "",
    val timestamp: String = "",
    val message: String = "",
    val errorMessage: String = ""
)
