/*
 * Holds an Mfaisa user's name, email and five identifier strings as immutable values.
 */
package sh.sar.basedbank.api.mfaisa

data class MfaisaUserProfile(
    val name: String,
    val email: String,
    val mdnId: String,
    val roleId: String,
    val walletId: String,
    val subscriberId: String,
    val offerId: String,
)
