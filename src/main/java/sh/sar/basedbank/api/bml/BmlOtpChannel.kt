/*
 * Holds one OTP channel entry with its description and masked value.
 */
package sh.sar.basedbank.api.bml

data class BmlOtpChannel(
    val channel: String,
    val description: String,
    val masked: String,
)
