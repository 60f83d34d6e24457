package sh.sar.basedbank.api.mib

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The faisanet channel encoding. Payloads are AES-256-GCM under SHA-256 of the key text, sent as
 * Base64(iv + ciphertext), so a reply starting with "{" is always plain JSON. The session key comes
 * from an ECDH (P-256) exchange: CMOD is this process's public key, smod the server's.
 */
object MibCrypto {

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12

    /**
     * One key pair per process, made on first use. CMOD and deriveSessionKey must share it, so a
     * session key agreed with it cannot be derived again after a restart.
     */
    private val keyPair by lazy {
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    }

    val CMOD: String get() = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)

    fun encrypt(data: JSONObject, key: String): String {
        // A fresh random 12-byte IV for every message, since GCM must never reuse an IV under one
        // key.
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), GCMParameterSpec(128, iv))
        // The output is 12 IV bytes, then the ciphertext with its 16-byte tag, all in one Base64
        // string.
        return Base64.encodeToString(iv + cipher.doFinal(data.toString().toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Throws when the text was not made with this key (the GCM tag does not match). */
    fun decrypt(data: String, key: String): JSONObject {
        val raw = Base64.decode(data.trim(), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV. The rest is the ciphertext and tag, which doFinal checks.
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), GCMParameterSpec(128, raw, 0, IV_BYTES))
        return JSONObject(cipher.doFinal(raw, IV_BYTES, raw.size - IV_BYTES).toString(Charsets.UTF_8))
    }

    /** Hex SHA-256 of the ECDH secret between this process's key and the server's smod. */
    fun deriveSessionKey(smod: String): String {
        val serverKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(smod, Base64.NO_WRAP)))
        val secret = KeyAgreement.getInstance("ECDH").apply {
            init(keyPair.private)
            doPhase(serverKey, true)
        }.generateSecret()
        // The 32-byte digest becomes 64 lowercase hex characters. That text is later passed as a
        // key to aesKey, which hashes it once more.
        return MessageDigest.getInstance("SHA-256").digest(secret).joinToString("") { "%02x".format(it) }
    }

    /**
     * Any string becomes a 32-byte AES-256 key, so callers never have to size the key themselves.
     */
    private fun aesKey(key: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
}
