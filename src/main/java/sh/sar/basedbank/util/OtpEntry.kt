/*
 * Holds one OTP account's name, issuer and secret as a value type.
 */
package sh.sar.basedbank.util

data class OtpEntry(val name: String, val issuer: String, val secret: String)
