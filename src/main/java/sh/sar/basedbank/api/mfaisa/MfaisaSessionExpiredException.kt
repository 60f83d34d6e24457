/*
 * Exception thrown by handleSessionExpiry whenever the server reports SESSION_EXPIRED.
 */
package sh.sar.basedbank.api.mfaisa

class MfaisaSessionExpiredException : Exception("M-Faisa session expired")
