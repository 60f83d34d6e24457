package sh.sar.basedbank.api.fahipay

/**
 * Both fields are needed together to restore a session later.
 */
data class FahipaySession(val authId: String, /** Full __Secure-sess cookie value — save alongside authId for session restore */ val sessionCookie: String)
