/*
 * Holds the tokens; an expiresAt of 0 turns off isExpired's check, so it returns false.
 */
package sh.sar.basedbank.api.bml

data class BmlSession(val accessToken: String, val deviceId: String,
    val refreshToken: String = "", val expiresAt: Long = 0L
) {
    fun isExpired() = expiresAt > 0L && System.currentTimeMillis() >= expiresAt
}
