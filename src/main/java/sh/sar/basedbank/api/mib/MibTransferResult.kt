/*
 * Holds one transfer's outcome; optional fields default to empty strings.
 */
package sh.sar.basedbank.api.mib

data class MibTransferResult(
    val success: Boolean,
    val trxId: String = "",
    val date: String = "",
    val errorMessage: String = ""
)
