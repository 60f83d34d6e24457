/*
 * Immutable record of a wallet token, with every field a string.
 */
package sh.sar.basedbank.api.bml

data class BmlWalletToken(
    val token: String,
    val expiry: String,
    val appCode: String,
    val serviceCode: String,
    val data: String,
    val validUntil: String,
)
