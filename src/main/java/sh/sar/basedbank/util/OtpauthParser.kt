/*
 * Turns scanned or pasted OTP provisioning text into OtpEntry values with uppercase Base32
 * secrets, and checks or builds single-secret inputs. parse dispatches on scheme: standard URIs
 * are read through Uri query parameters, while migration URIs have their Base64 data parameter
 * decoded and walked by ProtobufReader. Each account record gets its own nested reader, and its
 * raw secret bytes are re-encoded by the private base32 extension.
 */
package sh.sar.basedbank.util

import android.net.Uri
import android.util.Base64
import java.util.Locale

/**
 * Parses provisioning formats that carry a secret: otpauth:// and otpauth-migration://
 * (Google Authenticator's multi-account export).
 */
object OtpauthParser {
    /** Returns every entry found in a scanned/pasted string. Never persists anything. */
    fun parse(raw: String): List<OtpEntry> = when {
        // A truncated payload (a length past its end) holds no usable entries.
        raw.startsWith("otpauth-migration://") -> runCatching { parseMigration(raw) }.getOrDefault(emptyList())
        // A URI without a secret parameter becomes an empty list, not a null entry.
        raw.startsWith("otpauth://") -> listOfNotNull(parseStandard(raw))
        else -> emptyList()
    }

    /**
     * Issuer comes only from the issuer query parameter and defaults to empty. The secret is
     * uppercased with Locale.ROOT, so the device locale cannot change it.
     */
    private fun parseStandard(raw: String): OtpEntry? {
        val uri = Uri.parse(raw)
        val secret = uri.getQueryParameter("secret") ?: return null
        val issuer = uri.getQueryParameter("issuer").orEmpty()
        val labelPath = uri.path.orEmpty().trimStart(*charArrayOf())
        // With a colon, only the trimmed text after the first one is kept, so Example:alice gives
        // alice.
        val name = if (labelPath.contains(':')) labelPath.substringAfter(':').trim() else labelPath
        return OtpEntry(name = name, issuer = issuer, secret = secret.uppercase(Locale.ROOT))
    }

    /**
     * Exceptions while walking the decoded bytes are not caught here; they reach parse, so entries
     * gathered before the failure are discarded too.
     */
    private fun parseMigration(raw: String): List<OtpEntry> {
        val data = Uri.parse(raw).getQueryParameter("data") ?: return emptyList()
        val bytes = try {
            Base64.decode(data, Base64.DEFAULT)
        } catch (_: Exception) {
            return emptyList()
        }
        val reader = ProtobufReader(bytes)
        val out = mutableListOf<OtpEntry>()
        while (reader.hasMore()) {
            // The field number sits above the low three wire-type bits: tag 0x0A gives field 1,
            // wire type 2, a length-delimited record.
            val tag = reader.readVarint().toInt()
            val field = tag ushr 3
            val wire = tag and 7
            if (field == 1 && wire == 2) { // otp_parameters
                parseOtpParameters(reader.readBytes())?.let { out.add(it) }
            } else {
                reader.skip(wire)
            }
        }
        return out
    }

    private fun parseOtpParameters(bytes: ByteArray): OtpEntry? {
        val reader = ProtobufReader(bytes)
        var secret: ByteArray? = null
        var name = ""
        var issuer = ""
        // Defaults to 2 so a record without field 6 is kept.
        var otpType = 2
        while (reader.hasMore()) {
            val tag = reader.readVarint().toInt()
            val field = tag ushr 3
            val wire = tag and 7
            when (field) {
                1 -> secret = reader.readBytes()
                2 -> name = reader.readBytes().toString(Charsets.UTF_8)
                3 -> issuer = reader.readBytes().toString(Charsets.UTF_8)
                6 -> otpType = reader.readVarint().toInt()
                else -> reader.skip(wire)
            }
        }
        if (otpType == 1) return null // entries of type 1 are skipped
        if (secret == null) return null
        return OtpEntry(name = name, issuer = issuer, secret = secret.base32())
    }

    /**
     * Emits unpadded Base32 by appending each byte to buffer and taking 5-bit groups from the top
     * of the pending bits, then zero-filling a final partial group on the right. For byte 0xFF,
     * index 31 gives '7' with 3 bits left, and those shifted left by 2 give 28, '4', so the result
     * is 74.
     */
    private fun ByteArray.base32(): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in this) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                sb.append(BASE32_ALPHABET[(buffer ushr bits) and 0x1F])
            }
        }
        if (bits > 0) sb.append(BASE32_ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        return sb.toString()
    }

    /**
     * Returns the Base32 secret for a raw secret string or an otpauth:// URI containing a
     * secret= parameter. Returns null if the cleaned value is not a Base32 secret of at
     * least 8 characters.
     */
    fun resolveSecret(input: String): String? {
        val raw = input.trim()
        // A secret taken from a URI goes through the same cleaning and checks as a raw string; a
        // URI lacking secret returns null.
        val from = when {
            raw.startsWith("otpauth://") -> Uri.parse(raw).getQueryParameter("secret") ?: return null
            else -> raw
        }
        val cleaned = from
            .replace("".toRegex(), "")
            .replace("-", "")
            .trimEnd(*charArrayOf())
            .uppercase(Locale.ROOT)
        if (cleaned.isEmpty()) return null
        // Dashes are removed and letters uppercased first, so abcd-efgh passes as ABCDEFGH, while
        // '=' padding or digits outside 2 to 7 reject the value.
        if (cleaned.any { it !in 'A'..'Z' && it !in '2'..'7' }) return null
        if (cleaned.length < 8) return null
        return cleaned
    }

    /** Builds an otpauth://totp URI for the given label and secret. */
    fun buildUri(label: String, secret: String): String =
        "otpauth://totp/${Uri.encode(label)}?secret=$secret"

    private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** Minimal protobuf wire-format reader for the otpauth-migration payload. */
    private class ProtobufReader(private val bytes: ByteArray) {
        /**
         * Shared read cursor advanced by readVarint, readBytes and skip, so calls must follow the
         * wire order.
         */
        private var pos = 0

        fun hasMore() = pos < bytes.size

        /**
         * Reads little-endian 7-bit groups until a byte without the high bit, so 0x96 0x01 gives
         * 22 + (1 shl 7) = 150; it stops quietly at the array end.
         */
        fun readVarint(): Long {
            var result = 0L
            var shift = 0
            while (pos < bytes.size) {
                val b = bytes[pos++].toInt()
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) break
                shift += 7
            }
            return result
        }

        fun readBytes(): ByteArray {
            // The length prefix is a varint; copyOfRange throws when the length runs past the
            // array end.
            val length = readVarint().toInt()
            val out = bytes.copyOfRange(pos, pos + length)
            pos += length
            return out
        }

        /**
         * Steps over a value by wire type: a varint, 8 fixed bytes, a length-delimited value, or 4
         * fixed bytes; other wire types leave the cursor at the next byte.
         */
        fun skip(wireType: Int) {
            when (wireType) {
                0 -> readVarint()
                1 -> pos += 8
                2 -> readBytes()
                5 -> pos += 4
            }
        }
    }
}
