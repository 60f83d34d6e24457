package sh.sar.basedbank.api.mfaisa

/** Thrown when the M-Faisa wallet is not fully verified. */
class MfaisaKycRequiredException(val kycStatus: String) :
    Exception("M-Faisa wallet is not fully verified (kycStatus=$kycStatus)")
