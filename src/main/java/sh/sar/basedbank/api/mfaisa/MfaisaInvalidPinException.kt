package sh.sar.basedbank.api.mfaisa

/**
 * lastAttempt lets callers warn that one more wrong PIN may lock the wallet.
 */
public class MfaisaInvalidPinException(
    message: String,
    public val lastAttempt: Boolean = false,
) : Exception(message)
