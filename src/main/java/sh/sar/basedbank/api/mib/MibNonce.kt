package sh.sar.basedbank.api.mib

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Random request fields of the faisanet channel. A nonce is "<ms>.<HMAC-SHA256 of ms under the
 * session's nonceGenerator>", so the server can tell it came from this session and refuse a replay.
 */
object MibNonce {

    private val random = SecureRandom()
    private const val ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * 16 characters drawn from the 62 letters and digits of ALPHANUM.
     */
    fun randomSodium(): String = (1..16).map { ALPHANUM[random.nextInt(ALPHANUM.length)] }.joinToString("")

    /**
     * 16 random bytes written as 32 lowercase hex characters.
     */
    fun randomXxid(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun generate(nonceGenerator: String): String {
        // The millisecond count followed by three random digits, zero-padded. For example, 7
        // becomes "007".
        val time = System.currentTimeMillis().toString() + random.nextInt(1000).toString().padStart(3, '0')
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(nonceGenerator.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        }.doFinal(time.toByteArray(Charsets.UTF_8))
        // The MAC is written as 64 lowercase hex characters after the dot.
        return time + "." + mac.joinToString("") { "%02x".format(it) }
    }
}
