/*
 * Performs QR merchant payments against a wallet web API using form-encoded POSTs. Each call
 * builds a JSON payload and rewrites it into Gson's HTML-safe form. It then derives a
 * timestamp-based rndValue and an Adler-32 csValue from that exact string, and posts both with the
 * session's loginExchangeKey through postAndUnwrap. postAndUnwrap throws on 5xx, on session expiry
 * or on a false success flag. The expected order is fetchQrDetails to resolve a merchant, then
 * initiatePurchase with that merchant to get a referenceId, then confirmPurchase with that
 * referenceId. Only the HTTP client and the SecureRandom are shared between calls.
 */
package sh.sar.basedbank.api.mfaisa

import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.zip.Adler32

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import sh.sar.basedbank.api.models.BankServerException

class MfaisaQrPayClient {
    private val baseUrl = "https://superapp.ooredoo.mv/api/mfaisaa-bff/mfino/v1.1/web"
    /**
     * Connect and read each time out after 30 seconds, and execute() blocks the calling thread for
     * up to those limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val random = SecureRandom()

    /**
     * txnAmount is null when the server omits it or sends it blank or as JSON null, while
     * currencyCode is never null because it falls back to "MVR".
     */
    data class QrMerchant(
        val qrCodeId: String,
        val merchantId: String,
        val merchantName: String,
        val merchantMsisdn: String,
        val currencyCode: String,
        val txnAmount: String?,
        val status: String,
    )

    fun fetchQrDetails(session: MfaisaSession, qrCodeId: String): QrMerchant {
        val formJson = JSONObject()
            .put("qrCodeId", qrCodeId)
            .put("tenantCode", "ooredoo")
            .toString()
        // Escaping happens before makeAntiReplay, so the checksum covers exactly the string sent
        // as formData, and checksumming formJson instead would give a mismatched csValue.
        val gsonSafe = matchGsonHtmlSafe(formJson)
        val (rndValue, csValue) = makeAntiReplay(gsonSafe)

        val body = FormBody.Builder()
            .add("role", "R01")
            .add("channel", "C03")
            .add("rndValue", rndValue)
            .add("formData", gsonSafe)
            .add("loginExchangeKey", session.loginExchangeKey)
            .add("csValue", csValue)
            .build()

        val data = postAndUnwrap(
            "$baseUrl/QRCodeUtility/fetchQRCodeById",
            body,
            "QR lookup failed",
        )
        // Only the first entry of the response array is read, and a missing or empty array ends in
        // "QR code not found".
        val obj = data.optJSONArray("response")?.optJSONObject(0)
            ?: throw Exception("QR code not found")
        // The check ignores case, so "ACTIVE" passes, but a missing status reads as "" and throws.
        if (!obj.optString("status").equals("Active", ignoreCase = true)) {
            throw Exception("QR code is not active")
        }
        // qrCodeId falls back to the caller's value, while a missing merchant id, name or number
        // throws instead of building a partial merchant.
        return QrMerchant(
            qrCodeId = obj.strOrNull("qrCodeId") ?: qrCodeId,
            merchantId = obj.strOrNull("customerId") ?: throw Exception("Merchant id missing"),
            merchantName = obj.strOrNull("commercialName") ?: throw Exception("Merchant name missing"),
            merchantMsisdn = obj.strOrNull("mobileNumber") ?: throw Exception("Merchant number missing"),
            currencyCode = obj.strOrNull("currencyCode") ?: "MVR",
            txnAmount = obj.strOrNull("txnAmount"),
            status = obj.optString("status"),
        )
    }

    // opt() yields JSONObject.NULL for a JSON null, and its toString()
    // would surface the four-character string "null".
    private fun JSONObject.strOrNull(key: String): String? =
        opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * Initiates a QR purchase and returns the server referenceId for confirmation.
     * A 2FA challenge from the server is not supported.
     */
    fun initiatePurchase(
        session: MfaisaSession,
        sourcePocketId: String,
        sourceMsisdn: String,
        merchant: QrMerchant,
        amount: String,
        description: String = "",
    ): String {
        // The amount string is passed through unvalidated, and an empty description is still sent
        // as a key.
        val formJson = JSONObject()
            .put("channel", "SubscriberApp")
            .put("commodityType", "WALLET")
            .put("description", description)
            .put("merchantId", merchant.merchantId)
            .put("mobileNumber", merchant.merchantMsisdn)
            .put(
                "sourceDetails",
                JSONObject()
                    .put("MDNId", sourceMsisdn)
                    .put("actorRoleType", "RETAIL_SUBSCRIBER")
                    .put("pocketId", sourcePocketId),
            )
            .put("transactionAmount", amount)
            .put("transactionCurrency", merchant.currencyCode)
            .put("transactionType", "PURCHASE")
            .toString()
        val gsonSafe = matchGsonHtmlSafe(formJson)
        val (rndValue, csValue) = makeAntiReplay(gsonSafe)

        val body = FormBody.Builder()
            .add("role", "RETAIL_SUBSCRIBER")
            .add("channel", "C03")
            .add("rndValue", rndValue)
            .add("formData", gsonSafe)
            .add("loginExchangeKey", session.loginExchangeKey)
            .add("csValue", csValue)
            .build()

        val data = postAndUnwrap(
            "$baseUrl/initiateNewBuy",
            body,
            "Payment initiation failed",
        )

        // A missing or blank 2FARequired counts as "NONE", while any other value such as "OTP"
        // throws before a referenceId is returned.
        val otpType = data.optString("2FARequired").ifBlank { "NONE" }
        if (!otpType.equals("NONE", ignoreCase = true)) {
            throw Exception("This QR requires 2FA ($otpType) which is not yet supported")
        }

        // The referenceId sits at response[0].responseObject.referenceId, and a missing level or a
        // blank id throws.
        val responseObject = data.optJSONArray("response")?.optJSONObject(0)
            ?.optJSONObject("responseObject")
            ?: throw Exception("Missing responseObject")
        val referenceId = responseObject.optString("referenceId")
        if (referenceId.isBlank()) {
            throw Exception("Server did not return a referenceId")
        }
        return referenceId
    }

    /** Confirms a previously initiated QR purchase. Throws on any non-success error. */
    fun confirmPurchase(session: MfaisaSession, referenceId: String) {
        val formJson = JSONObject().put("referenceId", referenceId).toString()
        val gsonSafe = matchGsonHtmlSafe(formJson)
        val (rndValue, csValue) = makeAntiReplay(gsonSafe)

        // transactionAuthDetails is sent as the literal "null" (no 2FA supported)
        val body = FormBody.Builder()
            .add("role", "RETAIL_SUBSCRIBER")
            .add("channel", "C03")
            .add("rndValue", rndValue)
            .add("transactionAuthDetails", "null")
            .add("formData", gsonSafe)
            .add("loginExchangeKey", session.loginExchangeKey)
            .add("csValue", csValue)
            .build()

        // The returned envelope is discarded, so returning without an exception is the only sign
        // of success.
        postAndUnwrap(
            "$baseUrl/confirmNewBuy",
            body,
            "Payment confirmation failed",
        )
    }

    /** POST, unwrap the `[{success:...}]` envelope, and surface any server error. */
    private fun postAndUnwrap(url: String, body: RequestBody, fallbackError: String): JSONObject {
        val response = client.newCall(
            Request.Builder().url(url).post(body).build(),
        ).execute()
        val status = response.code
        // The body is read fully before the response is closed, and a null body throws "Empty
        // response".
        val raw = response.body?.string() ?: throw Exception("Empty response")
        response.close()
        // Only 5xx is rejected here, so a 4xx body is still parsed as an envelope and its error
        // message surfaced.
        if (status in 500..599) throw BankServerException("Ooredoo M-Faisa")

        // A body that is not a JSON array throws from the JSONArray constructor, while an empty
        // array yields fallbackError.
        val envelope = JSONArray(raw.trimStart()).optJSONObject(0)
            ?: throw Exception(fallbackError)
        // Expiry is checked before the success flag so that callers get
        // MfaisaSessionExpiredException rather than a generic error and can log in again.
        handleSessionExpiry(envelope)
        if (!envelope.optBoolean("success", false)) {
            // Message priority is error[0].errorMessage, then message, then fallbackError when
            // both are blank.
            val serverMessage =
                envelope.optJSONArray("error")?.optJSONObject(0)
                    ?.optString("errorMessage")
                    ?.takeIf { it.isNotBlank() }
                    ?: envelope.optString("message").ifBlank { fallbackError }
            throw Exception(serverMessage)
        }
        return envelope
    }

    /**
     * Only the first error entry is examined, and the match on "SESSION_EXPIRED" is exact and
     * case-sensitive in either field.
     */
    private fun handleSessionExpiry(envelope: JSONObject?) {
        val attributeValue = envelope?.optJSONArray("error")?.optJSONObject(0)?.optString("attributeValue")
        val errorCode = envelope?.optJSONArray("error")?.optJSONObject(0)?.optString("errorCode")
        if (attributeValue == "SESSION_EXPIRED" || errorCode == "SESSION_EXPIRED") {
            throw MfaisaSessionExpiredException()
        }
    }

    // Returns the encrypted timestamp (rndValue) and the Adler-32 checksum of
    // form data plus timestamp (csValue).
    private fun makeAntiReplay(formJson: String): Pair<String, String> {
        // nextInt(5) gives 0 to 4, so the sum is 10 to 14, and XOR with 0xe maps these to 4, 5, 2,
        // 3 and 0, so the delta is one of {0, 2, 3, 4, 5}.
        val rndDelta = (random.nextInt(5) + 10) xor 0xe
        // The plaintext rnd feeds the checksum and the encrypted rnd is sent, so both values must
        // come from this one rnd.
        val rnd = (System.currentTimeMillis() + rndDelta).toString()
        val encryptedRnd = MfaisaCrypto.encryptPin(rnd)
        val adler = Adler32()
        adler.update((formJson + rnd).toByteArray(Charsets.UTF_8))
        // Adler32.value is an unsigned 32-bit result held in a Long, so the decimal string runs
        // from 0 to 4294967295 and is never negative.
        return encryptedRnd to adler.value.toString()
    }

    // Makes org.json output look like Gson's HTML-safe JSON: '/' is left
    // unescaped and '=' is written as \u003d.
    private fun matchGsonHtmlSafe(s: String): String =
        s.replace("\\/", "/").replace("=", "\\u003d")
}
