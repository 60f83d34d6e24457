package sh.sar.basedbank.api.mfaisa

/**
 * Thrown when the Mfaisa wallet is not ready to be read.
 */
class MfaisaWalletNotReadyException(message: String) : Exception(message)
