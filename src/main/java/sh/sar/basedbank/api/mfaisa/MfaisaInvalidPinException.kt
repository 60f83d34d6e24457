/*
 * Exception for a rejected PIN. lastAttempt defaults to false and marks a final try.
 */
package sh.sar.basedbank.api.mfaisa

class MfaisaInvalidPinException(
    message: String,
    val lastAttempt: Boolean = false,
) : Exception(message)
