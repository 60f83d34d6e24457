/*
 * Holds a customer's profile as six required, non-null strings.
 */
package sh.sar.basedbank.api.bml

data class BmlUserInfo(
    val fullName: String,
    val email: String,
    val mobile: String,
    val customerId: String,
    val idCard: String,
    val birthdate: String
)
