package sh.sar.basedbank.util

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow

/**
 * Manual TOTP implementation per RFC 6238 / HOTP RFC 4226.
 * Uses javax.crypto (built-in) and a manual Base32 decoder.
 */
object Totp {

    private val BASE32_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * Generate a TOTP code from a Base32-encoded secret.
     * @param base32Secret the TOTP secret in Base32 (case, spaces and dashes are ignored)
     * @param digits number of digits in the code (typically 6 or 8)
     * @param periodSeconds time period in seconds (typically 30)
     * @param periodOffset offset for adjacent codes (-1 for previous, 1 for next)
     * @return zero-padded TOTP code string
     */
    fun generate(
        base32Secret: String,
        digits: Int = 6,
        periodSeconds: Long = 30,
        periodOffset: Long = 0
    ): String {
        // Normalises the input so that lowercase, spaced or dashed secrets decode to the same key.
        val cleanSecret = base32Secret.uppercase().replace(" ", "").replace("-", "")
        val keyBytes = base32Decode(cleanSecret)
        // Counts whole periods since the epoch. With a 30 s period, t=59 s gives counter 1, and an
        // offset of -1 gives 0.
        val timeCounter = (System.currentTimeMillis() / 1000L) / periodSeconds + periodOffset
        val code = hotp(keyBytes, timeCounter, digits)
        return code.toString().padStart(digits, '0')
    }

    private fun hotp(key: ByteArray, counter: Long, digits: Int): Int {
        // Big-endian 8-byte counter, as HOTP requires.
        val counterBytes = ByteArray(8) { i -> ((counter shr (8 * (7 - i))) and 0xFF).toByte() }

        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val hash = mac.doFinal(counterBytes)

        // The low nibble of the last byte picks the start, 0..15. The SHA-1 output is 20 bytes, so
        // offset+3 (at most 18) stays in range.
        val offset = hash[hash.size - 1].toInt() and 0x0F
        // Masking the top bit to 0x7F keeps the result a non-negative 31-bit value.
        val binary = ((hash[offset].toInt() and 0x7F) shl 24) or
                ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                (hash[offset + 3].toInt() and 0xFF)

        // For 6 digits this takes binary mod 1,000,000. Leading zeros are lost here and restored
        // by padStart.
        return binary % 10.0.pow(digits).toInt()
    }

    /** Decode a Base32-encoded string to bytes, per RFC 4648. */
    private fun base32Decode(input: String): ByteArray {
        val chars = input.trimEnd('=')
        // Trailing bits that do not fill a byte are dropped. For example, 16 characters give 80
        // bits, which is 10 bytes.
        val bytes = ByteArray(chars.length * 5 / 8)
        var buffer = 0
        var bitsLeft = 0
        var index = 0

        for (char in chars) {
            val value = BASE32_CHARS.indexOf(char)
            if (value < 0) throw IllegalArgumentException("Invalid Base32 character: $char")
            // The buffer is never masked. Only its low bitsLeft+8 bits are read, so the high bits
            // that overflow are ignored.
            buffer = (buffer shl 5) or value
            bitsLeft += 5
            if (bitsLeft >= 8) {
                bitsLeft -= 8
                bytes[index++] = ((buffer shr bitsLeft) and 0xFF).toByte()
            }
        }
        return bytes
    }
}
