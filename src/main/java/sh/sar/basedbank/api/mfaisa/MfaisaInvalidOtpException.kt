/*
 * Exception that carries only its message, for a rejected OTP.
 */
package sh.sar.basedbank.api.mfaisa

class MfaisaInvalidOtpException(message: String) : Exception(message)
