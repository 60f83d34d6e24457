/*
 * Sends money over the M-Faisa web API from the signed-in subscriber to another mobile number, in
 * three calls. searchRecipient turns a number into a Recipient, initiateTransfer posts the
 * transfer and returns a referenceId, and confirmTransfer submits the OTP against that
 * referenceId. Each call builds a JSON formData string, rewrites it with matchGsonHtmlSafe, and
 * derives rndValue and csValue from that exact string in makeAntiReplay. It then posts everything
 * as a form, with the session's loginExchangeKey, through execute. Error replies are checked with
 * handleSessionExpiry before other errors are thrown, and state shared across calls is limited to
 * the OkHttp client, the SecureRandom and the device ID.
 */
package sh.sar.basedbank.api.mfaisa

import android.content.Context
import android.provider.Settings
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

/**
 * The M-Faisa transfer API - recipient lookup, initiation and OTP confirmation.
 *
 * Every call here authenticates via loginExchangeKey + anti-replay values; a session
 * that stops working throws [MfaisaSessionExpiredException].
 */
class MfaisaTransferClient(
    /** Android ID (Settings.Secure.ANDROID_ID), or an all-zero fallback - see [forContext]. */
    private val deviceId: String
) {
    /**
     * All three calls append their endpoint path to this root.
     */
    private val baseUrl = "https://superapp.ooredoo.mv/api/mfaisaa-bff/mfino/v1.1/web"
    /**
     * One client is reused for every call; a connect or read taking longer than 30 seconds fails
     * the call with an OkHttp IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Used only by makeAntiReplay for its timestamp offset.
     */
    private val random = SecureRandom()

    /**
     * Result of searchRecipient; name, msisdn, walletId and actorId may be empty strings when the
     * server omits them, and each pocket ID is null when no entry of that type came back.
     */
    data class Recipient(
        val name: String,
        val msisdn: String,
        val mvrPocketId: String?,
        val paypalPocketId: String?,
        val walletId: String,
        val actorId: String
    ) {
        // True whenever an EMONEY entry was seen, even if its pocketId was empty, because
        // optString yields an empty string rather than null.
        val isMvr get() = mvrPocketId != null
    }

    // ---- Calls ----

    /** Resolves phone digits -> recipient name/pocket IDs, or [MfaisaRecipientNotFoundException]. */
    fun searchRecipient(session: MfaisaSession, recipientMsisdn: String): Recipient {
        // Both fields go into initiatorDetailsDTO below, so a session lacking either fails with
        // IllegalArgumentException before any network call.
        require(session.msisdn.isNotBlank() && session.subscriberId.isNotBlank()) {
            "session is missing fields required for basicBeneDetails"
        }
        // Both phone numbers pass through MfaisaCrypto.encryptMobile, and the finished string is
        // rewritten before hashing because csValue must cover exactly the bytes posted as
        // formData.
        val formJson = matchGsonHtmlSafe(
            JSONObject()
                .put("beneficaryDetails", JSONObject()
                    .put("MDNId", MfaisaCrypto.encryptMobile(recipientMsisdn))
                    .put("actorRoleType", "RETAIL_SUBSCRIBER")
                )
                .put("initiatorDetailsDTO", JSONObject()
                    .put("initiatingMDN", MfaisaCrypto.encryptMobile(session.msisdn))
                    .put("initiatingRoleId", session.subscriberId)
                    .put("initiatorRole", "RETAIL_SUBSCRIBER")
                )
                .toString()
        )
        // Runs only after formJson is final; changing formJson after this line would leave csValue
        // computed over different text.
        val (rndValue, csValue) = makeAntiReplay(formJson)
        val body = FormBody.Builder()
            .add("role", "RETAIL_SUBSCRIBER")
            .add("channel", "SubscriberApp")
            .add("rndValue", rndValue)
            .add("formData", formJson)
            .add("loginExchangeKey", session.loginExchangeKey)
            .add("csValue", csValue)
            .build()

        val responseText = execute("$baseUrl/Pocket/basicBeneDetails", body)
        // The lookup reply is expected as a top-level array whose first element carries success,
        // message and response; a missing first element becomes a generic failure.
        val root = JSONArray(responseText.trimStart())
        val envelope = root.optJSONObject(0) ?: throw Exception("Unexpected response")

        if (!envelope.optBoolean("success", false)) {
            // Session expiry is checked first, so it wins over a not-found message; otherwise any
            // message containing "not found" in any case becomes MfaisaRecipientNotFoundException,
            // and the rest carry the server message or a fallback.
            handleSessionExpiry(envelope)
            val message = envelope.optString("message")
            if (message.contains("not found", ignoreCase = true)) {
                throw MfaisaRecipientNotFoundException()
            }
            throw Exception(message.ifBlank { "Recipient lookup failed" })
        }

        // response[0][] - one entry per pocket (e.g. MVR pocket + PayPal pocket); this
        // picks the first non-blank value of each field across all entries.
        val response = envelope.optJSONArray("response")
            ?: throw Exception("Empty recipient list")
        // A missing inner array and an empty one both mean the number has no account rather than a
        // malformed reply.
        val list = response.optJSONArray(0) ?: throw MfaisaRecipientNotFoundException()
        if (list.length() == 0) throw MfaisaRecipientNotFoundException()

        // Shared fields keep the first non-blank value seen; with entries [EMONEY named "A",
        // PAYPAL_USD named "B"] the name stays "A", and a field absent from every entry stays an
        // empty string.
        var name = ""; var msisdn = ""; var walletId = ""; var actorId = ""
        var mvrPocketId: String? = null
        var paypalPocketId: String? = null
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            if (name.isBlank()) name = item.optString("name")
            if (msisdn.isBlank()) msisdn = item.optString("MDNId")
            if (walletId.isBlank()) walletId = item.optString("walletId")
            if (actorId.isBlank()) actorId = item.optString("actorId")
            // Pocket IDs are taken by type; if two entries share a type the later one wins, and
            // other types are ignored.
            when (item.optString("pocketValueType")) {
                "EMONEY" -> mvrPocketId = item.optString("pocketId")
                "PAYPAL_USD" -> paypalPocketId = item.optString("pocketId")
            }
        }
        // A recipient holding only a PAYPAL_USD pocket is still returned here, with isMvr false,
        // and is then rejected by initiateTransfer.
        return Recipient(name, msisdn, mvrPocketId, paypalPocketId, walletId, actorId)
    }

    /** Starts a transfer. Returns the `referenceId` needed for [confirmTransfer]'s OTP step.
     *  Only recipients with an MVR pocket are accepted. */
    fun initiateTransfer(
        session: MfaisaSession,
        sourcePocketId: String,
        recipient: Recipient,
        amount: String,
        description: String
    ): String {
        // Checked before anything is built or sent, so a non-MVR recipient never reaches the
        // server.
        if (!recipient.isMvr) {
            throw IllegalArgumentException("M-Faisa transfers can only target the recipient's MVR pocket")
        }

        // Unlike searchRecipient, this form carries recipient.msisdn as the lookup returned it and
        // the sender as "960" plus session.msisdn, both unencrypted; only the identifier field
        // below is encrypted.
        val formJson = matchGsonHtmlSafe(
            JSONObject()
                .put("MDNId", recipient.msisdn)
                .put("beneDetails", JSONObject().put("miscDetails", description).put("transferMode", "MOBILE"))
                .put("channel", "SubscriberApp")
                .put("commodityType", "WALLET")
                .put("description", description)
                .put("inputDetailsDTO", JSONObject().put("deviceId", deviceId).put("simId", deviceId))
                .put("mfs-transactionType", "send-money-to-mobile")
                .put("pocketId", "")
                .put("sourceDetails", JSONObject()
                    .put("MDNId", "960" + session.msisdn)
                    .put("actorRoleType", "RETAIL_SUBSCRIBER")
                    .put("pocketId", sourcePocketId)
                )
                .put("transactionAmount", amount)
                .put("transactionCurrency", "MVR")
                .put("transferMode", "MOBILE")
                .toString()
        )

        val (rndValue, csValue) = makeAntiReplay(formJson)
        // removePrefix strips "960" only when present, e.g. "9607654321" becomes "7654321" before
        // encryption, while a number without that prefix is encrypted unchanged.
        val body = FormBody.Builder()
            .add("identifier", MfaisaCrypto.encryptMobile(recipient.msisdn.removePrefix("960")))
            .add("role", "RETAIL_SUBSCRIBER")
            .add("transferMode", "MOBILE")
            .add("channel", "C03")
            .add("rndValue", rndValue)
            .add("formData", formJson)
            .add("loginExchangeKey", session.loginExchangeKey)
            .add("tPin", "")
            .add("csValue", csValue)
            .build()

        val rawText = execute("$baseUrl/initiateFTRequest", body)
        val text = rawText.trimStart()
        if (text.startsWith("[")) {
            // A top-level array instead of an object is this API's error shape.
            val array = JSONArray(text)
            // Session expiry is raised before the error text is read; when the first error has no
            // non-blank errorMessage, a generic message is thrown instead.
            handleSessionExpiry(array.optJSONObject(0))
            val errorMessage = array.optJSONObject(0)?.optJSONArray("error")
                ?.optJSONObject(0)?.optString("errorMessage")
                ?.takeIf { it.isNotBlank() }
                ?: "Transfer initiation failed"
            throw Exception(errorMessage)
        }
        // Any non-array reply must be a JSON object with success true; this path throws the server
        // message without a session-expiry check.
        val resp = JSONObject(text)
        if (!resp.optBoolean("success", false)) {
            val message = resp.optString("message")
            throw Exception(message.ifBlank { "Transfer initiation failed" })
        }
        val responseArray = resp.optJSONArray("response")
            ?: throw Exception("Missing response array")
        // The referenceId sits at response[0].responseObject.referenceId; a missing responseObject
        // throws here, while an object lacking the key gives an empty string that the blank check
        // below rejects.
        val referenceId = responseArray.optJSONObject(0)
            ?.optJSONObject("responseObject")?.optString("referenceId")
            ?: throw Exception("Missing responseObject")
        if (referenceId.isBlank()) throw Exception("Server did not return a referenceId")
        return referenceId
    }

    /** Confirms with the OTP M-Faisa just sent to the sender, against the given [referenceId]. */
    fun confirmTransfer(session: MfaisaSession, referenceId: String, otpCode: String) {
        // Only this formJson feeds makeAntiReplay, so csValue covers the referenceId form but not
        // transactionAuthDetails.
        val formJson = matchGsonHtmlSafe(JSONObject().put("referenceId", referenceId).toString())
        // The OTP goes through MfaisaCrypto.encryptPin, the same routine used for rndValue, and
        // this string gets the same Gson-style rewrite as formData.
        val transactionAuthDetails = matchGsonHtmlSafe(
            JSONObject()
                .put("authenticationType", "OTP")
                .put("authenticationValue", MfaisaCrypto.encryptPin(otpCode))
                .put("otpTransactionType", "TRANSACTION")
                .put("referenceId", referenceId)
                .toString()
        )

        val (rndValue, csValue) = makeAntiReplay(formJson)
        val body = FormBody.Builder()
            .add("role", "RETAIL_SUBSCRIBER")
            .add("channel", "C03")
            .add("rndValue", rndValue)
            .add("transactionAuthDetails", transactionAuthDetails)
            .add("formData", formJson)
            .add("loginExchangeKey", session.loginExchangeKey)
            .add("csValue", csValue)
            .build()

        val rawText = execute("$baseUrl/confirmFTRequest", body)
        val text = rawText.trimStart()
        if (text.startsWith("[")) {
            // A wrong OTP is reported in this error-shaped array, recognised by the
            // error's attributeName being "OTP" or the message mentioning OTP.
            val array = JSONArray(text)
            handleSessionExpiry(array.optJSONObject(0))
            val error = array.optJSONObject(0)?.optJSONArray("error")?.optJSONObject(0)
            val attributeName = error?.optString("attributeName")
            // The message falls back from the first error's errorMessage to the envelope's
            // message, and may still be null.
            val message = error?.optString("errorMessage")?.takeIf { it.isNotBlank() }
                ?: array.optJSONObject(0)?.optString("message")
            // attributeName is null when no error entry exists, and a nullable String equals call
            // then returns false, so only the message text can mark it as a wrong OTP.
            if (attributeName.equals("OTP", ignoreCase = true) ||
                message.orEmpty().contains("OTP", ignoreCase = true)
            ) {
                throw MfaisaInvalidOtpException(message ?: "Invalid OTP")
            }
            throw Exception(message ?: "Transfer confirmation failed")
        }
        // A non-array reply only needs success true; nothing is returned on success.
        val resp = JSONObject(text)
        if (!resp.optBoolean("success", false)) {
            val message = resp.optString("message")
            throw Exception(message.ifBlank { "Transfer confirmation failed" })
        }
    }

    // ---- OkHttp / anti-replay ----

    /** Posts the form body and returns the response text; 5xx responses are reported
     *  as [BankServerException]. */
    private fun execute(url: String, body: RequestBody): String {
        val request = Request.Builder().url(url).post(body).build()
        val response = client.newCall(request).execute()
        val code = response.code
        // The body is read fully before the status is checked, so 4xx replies come back as text
        // for the callers' JSON error handling, while any 5xx reply is thrown regardless of its
        // content.
        val text = response.body?.string() ?: throw Exception("Empty response")
        response.close()
        if (code in 500..599) throw BankServerException("Ooredoo M-Faisa")
        return text
    }

    /** Throws [MfaisaSessionExpiredException] when the body-level error reports
     *  SESSION_EXPIRED as its attributeValue or errorCode. */
    private fun handleSessionExpiry(envelope: JSONObject?) {
        // Only the first entry of the error array is inspected; a null envelope or missing array
        // leaves both values null and nothing is thrown.
        val attributeValue = envelope?.optJSONArray("error")
            ?.optJSONObject(0)?.optString("attributeValue")
        val errorCode = envelope?.optJSONArray("error")
            ?.optJSONObject(0)?.optString("errorCode")
        if (attributeValue == "SESSION_EXPIRED" || errorCode == "SESSION_EXPIRED") {
            throw MfaisaSessionExpiredException()
        }
    }

    /** Produces matching `rndValue` (an encrypted decimal timestamp string) and `csValue`
     *  (Adler-32 of `formJson + timestamp`) for one request. */
    private fun makeAntiReplay(formJson: String): Pair<String, String> {
        // The addition binds before the infix xor: nextInt(5) gives 0 to 4, so the sum is 10 to
        // 14, and xor with 0x0E maps these to 4, 5, 2, 3 or 0 (e.g. 12 xor 14 = 2) milliseconds
        // added to the clock.
        val timestamp = (System.currentTimeMillis() + (10 + random.nextInt(5) xor 0x0E)).toString()
        val rndValue = MfaisaCrypto.encryptPin(timestamp)
        val adler = Adler32()
        adler.update((formJson + timestamp).toByteArray(Charsets.UTF_8))
        // Adler32.value is an unsigned 32-bit checksum held in a Long, so csValue is a
        // non-negative decimal string, and the same timestamp string feeds both returned values.
        return rndValue to adler.value.toString()
    }

    /** Turns org.json output into Gson's HTML-safe form: unescapes `\/` and writes `=`
     *  as `\u003d`. */
    private fun matchGsonHtmlSafe(text: String): String = text
        .replace("\\/", "/")
        .replace("=", "\\u003d")

    /**
     * Factory that reads the device ID from Android settings rather than requiring the caller to
     * supply one.
     */
    companion object {
        /** Builds a client seeded with this device's Android ID, or an all-zero ID if
         *  none is available. */
        fun forContext(context: Context): MfaisaTransferClient {
            // getString returns null when the setting is absent, which selects the fallback on the
            // next line.
            val realAndroidId = Settings.Secure.getString(
                context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID
            )
            val deviceId = realAndroidId ?: "0000000000000000"
            return MfaisaTransferClient(deviceId)
        }
    }
}
