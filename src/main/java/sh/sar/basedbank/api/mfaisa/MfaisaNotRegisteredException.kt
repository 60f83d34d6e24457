package sh.sar.basedbank.api.mfaisa

/** Thrown when the number has no M-Faisa wallet. */
class MfaisaNotRegisteredException :
    Exception("This number does not have an M-Faisa wallet")
