package sh.sar.basedbank.api.mib

/** Thrown when MIB session expires */
class SessionExpiredException : Exception("MIB session expired")
