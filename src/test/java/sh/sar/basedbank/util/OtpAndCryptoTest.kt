/*
 * Checks the OTP helpers and MibCrypto on known inputs. Totp is checked against the published RFC
 * 6238 vector, and OtpauthParser on URIs, migration payloads and bare secrets. MibCrypto's
 * symmetric channel is checked by a round trip and a wrong key, and its session key by doing the
 * server's half of the ECDH exchange with plain JCA.
 */
package sh.sar.basedbank.util

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.sar.basedbank.api.mib.MibCrypto

@RunWith(RobolectricTestRunner::class)
class OtpAndCryptoTest {

    @Test
    fun totpMatchesRfc6238Vector() {
        // RFC 6238 appendix B, SHA-1, T = 59 s (counter 1): 94287082 for the ASCII secret
        // "12345678901234567890". A period longer than the epoch so far makes the counter the offset.
        val period = 1_000_000_000_000L
        assertEquals("94287082", Totp.generate("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 8, period, periodOffset = 1))
        // Lower case, dashes and spaces in the secret are accepted. Six digits give the last six
        // of the eight-digit value: 94287082 becomes 287082.
        assertEquals("287082", Totp.generate("gezd-gnbv gy3tqojqgezdgnbvgy3tqojq", 6, period, periodOffset = 1))
    }

    @Test
    fun otpauthUrisAndSecrets() {
        // The issuer and name come from the label, and the secret is upper-cased.
        val entry = OtpauthParser.parse("otpauth://totp/BML:sara?secret=jbakq3syrdoz7pza&issuer=BML").single()
        assertEquals("sara", entry.name)
        assertEquals("BML", entry.issuer)
        assertEquals("JBFHX9CSUMMI2IFV", entry.secret)
        assertEquals("JBFHX9CSUMMI2IFV", OtpauthParser.resolveSecret("otpauth://totp/x?secret=jbakq3syrdoz7pza"))
        // A URI that is not otpauth gives no entries.
        assertTrue(OtpauthParser.parse("https://example.com/?secret=ABC").isEmpty())
        // A migration payload cut short: one entry of 16 bytes, none of which came.
        assertTrue(OtpauthParser.parse("otpauth-migration://offline?data=ChA%3D").isEmpty())
        assertNull(OtpauthParser.resolveSecret("otpauth://totp/x"))
        // A bare secret with characters outside base32, or one as short as "ABCD", is rejected.
        assertNull(OtpauthParser.resolveSecret("NOT-BASE32-1890"))
        assertNull(OtpauthParser.resolveSecret("ABCD"))
    }

    @Test
    fun mibChannelRoundTripAndSessionKey() {
        val payload = JSONObject().put("uname", "ali").put("n", 1)
        val sealed = MibCrypto.encrypt(payload, "key1")
        // The sealed form is not the plain JSON text.
        assertTrue(!sealed.startsWith("{"))
        assertEquals("ali", MibCrypto.decrypt(sealed, "key1").getString("uname"))
        try {
            MibCrypto.decrypt(sealed, "key2")
            fail("a wrong key must not decrypt")
        } catch (_: Exception) {
        }

        // The server side of the exchange: its own key pair against the app's CMOD.
        val server = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val cmod = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(MibCrypto.CMOD, Base64.NO_WRAP)))
        val secret = KeyAgreement.getInstance("ECDH").apply { init(server.private); doPhase(cmod, true) }.generateSecret()
        // The server's key is the lowercase hex SHA-256 of the ECDH secret; deriveSessionKey must
        // reach the same value from the server's public key alone.
        val serverKey = MessageDigest.getInstance("SHA-256").digest(secret).joinToString("") { "%02x".format(it) }
        val smod = Base64.encodeToString(server.public.encoded, Base64.NO_WRAP)
        assertEquals(serverKey, MibCrypto.deriveSessionKey(smod))
    }
}
