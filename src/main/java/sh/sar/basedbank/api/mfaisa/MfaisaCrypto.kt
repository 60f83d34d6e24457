/*
 * Encrypts login identifiers for M-Faisa with two hard-coded RSA public keys: the mobile number
 * uses OAEP with SHA-256 and comes back as Base64, and the PIN uses OAEP with SHA-1, gets a random
 * salt, and comes back as hex. Each key is built once, on first use. Every call creates its own
 * Cipher, so the only shared state is the two keys and one SecureRandom. encryptPin also encrypts
 * values that are not PINs, such as the history request timestamp.
 */
package sh.sar.basedbank.api.mfaisa

import android.util.Base64
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * RSA encryption of the mobile number and PIN in the form M-Faisa's backend expects.
 */
object MfaisaCrypto {

    /**
     * Each salt character is picked from these 62 letters and digits.
     */
    private const val SALT_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * This modulus and the exponent below make up the key used only by encryptMobile.
     */
    private val MOBILE_N = BigInteger(
        "125043708524451715642963973698406708755269502293565460606118930542682275971580032704131362488150174351194407172452175275612284031366512484449720820404229217064541745811143629538982383390723079478499614160620616911679256603296752844216620113064874342531851472851319065258962732556596958868200227678294957694889"
    )
    private val MOBILE_E = BigInteger("65537")

    /**
     * This modulus and the exponent below make up the key used only by encryptPin.
     */
    private val PIN_N = BigInteger(
        "30853988905151679601945771998041800603731623930944610745590884250489036547584511246061683594739124713335100655247634233703624305850983479131604065498722268916133039937128796419041248167624160300158401049118446352988895953596475734156239882174799821436218294725935232359347780127398770443981734096915599443841496235741614376221345134752344583283770986295156829944214841171989893291834036934949311011654192369326666754259268756426483563391867503815261490458479377640385950664660570354934951526319509191336410208609648686869010157285218492218371799827560010164293202383337546810220755107741865769246084291990864545504123"
    )
    private val PIN_E = BigInteger("65537")

    /**
     * The KeyFactory work runs once, on the first encryption. Kotlin's default lazy is
     * synchronized, so concurrent first calls still build one key.
     */
    private val mobileKey by lazy { rsaPublicKey(MOBILE_N, MOBILE_E) }
    private val pinKey by lazy { rsaPublicKey(PIN_N, PIN_E) }
    /**
     * Shared by every encryptPin call for salt generation.
     */
    private val random = SecureRandom()

    /** Base64 RSA-OAEP(SHA-256) of `"960" + msisdn`. */
    fun encryptMobile(msisdn: String): String {
        // A fresh Cipher per call, because Cipher instances hold state and this object is shared.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        // Passing the spec fixes MGF1 to SHA-256 as well, instead of leaving the mask digest to
        // the provider's default.
        cipher.init(
            Cipher.ENCRYPT_MODE, mobileKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        )
        // The "960" prefix is added before encryption, so callers pass the bare subscriber number.
        val plaintext = ("960" + msisdn).toByteArray(StandardCharsets.UTF_8)
        // NO_WRAP keeps the Base64 on one line, which matters because it is sent as a form field.
        return Base64.encodeToString(cipher.doFinal(plaintext), Base64.NO_WRAP)
    }

    /**
     * Hex RSA-OAEP(SHA-1) over `pin + randomSalt`, with a fresh 6-character salt on every call.
     */
    fun encryptPin(pin: String): String {
        // Six independent draws from 62 characters, so two encryptions of the same PIN differ.
        val salt = (1..6).map { SALT_ALPHABET[random.nextInt(SALT_ALPHABET.length)] }.joinToString("")
        val pinWithSalt = (pin + salt).toByteArray(StandardCharsets.UTF_8)

        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE, pinKey,
            OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        )
        // Each ciphertext byte becomes two lowercase hex digits, so a negative byte such as -1
        // gives "ff". The string is twice the key length in bytes.
        return cipher.doFinal(pinWithSalt).joinToString("") { "%02x".format(it) }
    }

    private fun rsaPublicKey(modulus: BigInteger, exponent: BigInteger): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent))
}
