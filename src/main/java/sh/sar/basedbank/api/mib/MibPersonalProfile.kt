/*
 * Holds the user's profile details, every field kept as a plain string.
 */
package sh.sar.basedbank.api.mib

data class MibPersonalProfile(
    val fullName: String,
    val username: String,
    val email: String,
    val mobile: String,
    val enrolled: String
)
