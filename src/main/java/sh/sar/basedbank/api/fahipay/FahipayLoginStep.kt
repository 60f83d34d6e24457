/*
 * Result of login: whether TOTP is needed, plus authID if returned.
 */
package sh.sar.basedbank.api.fahipay

data class FahipayLoginStep(
    val twoFactorRequired: Boolean,
    val authId: String? = null,
)
