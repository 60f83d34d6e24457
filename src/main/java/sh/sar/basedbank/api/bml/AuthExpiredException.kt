/*
 * Signals that the bank rejected the session with a 401 or 419 status.
 */
package sh.sar.basedbank.api.bml

class AuthExpiredException : Exception("Session expired")
