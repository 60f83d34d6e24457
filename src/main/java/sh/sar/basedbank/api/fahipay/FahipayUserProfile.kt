/*
 * Holds a Fahipay user's profile fields as plain strings, unparsed and unvalidated.
 */
package sh.sar.basedbank.api.fahipay

data class FahipayUserProfile(
    val fullName: String,
    val email: String,
    val mobile: String,
    val nid: String,
    val profileId: String,
    val walletAccount: String,
    val linkedAccounts: String,
)
