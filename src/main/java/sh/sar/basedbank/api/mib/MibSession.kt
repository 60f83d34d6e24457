package sh.sar.basedbank.api.mib

/**
 * Holds the live MIB session credentials.
 *
 * @param xxid The session ID (xxid).
 * @param nonceGenerator The nonce generator sent with requests.
 * @param sessionKey The session key for the active session.
 */
data class MibSession(
    val appId: String,
    val xxid: String,
    val nonceGenerator: String,
    val sessionKey: String
)
