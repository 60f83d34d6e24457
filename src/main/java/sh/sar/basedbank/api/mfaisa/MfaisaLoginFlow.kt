/*
 * Signs a subscriber into the M-Faisa wallet service with two blocking POST calls that share one
 * OkHttp client and base URL. fetchSubscriber sends the encrypted number as raw JSON and maps each
 * unready wallet state to its own exception. doMobileLogin sends the encrypted number, PIN and
 * device fields as a form and parses the reply into a MfaisaLoginResult. Both run execute() on the
 * calling thread, so Android callers must invoke them off the main thread.
 */
package sh.sar.basedbank.api.mfaisa

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankServerException

/**
 * M-Faisa login in two POST calls:
 *   1. fetchSubscriber — checks the number is registered, has an mPIN,
 *      is not pending activation and is "Full KYC".
 *   2. doMobileLogin — returns the session (loginExchangeKey +
 *      mobileLoginSessionTimeout), the profile from pocketDetails[0] and
 *      one pocket per entry of pocketSummaryDetailsArrayDTO.
 */
class MfaisaLoginFlow(context: Context) {

    /**
     * Only androidId reads this, and the application context avoids holding on to an Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * A connect or read timeout surfaces as an IOException from execute(), which neither method
     * catches.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val BASE_URL = "https://superapp.ooredoo.mv/api/mfaisaa-bff/mfino/v1.1/web"

    /**
     * Step 1 — look up the subscriber.
     * Returns the subscriber JSON; throws when the number isn't a registered
     * wallet, has no mPIN yet, is pending activation or isn't Full KYC.
     */
    fun fetchSubscriber(msisdn: String): JSONObject {
        // The number is only ever sent in encrypted form.
        val mdnId = MfaisaCrypto.encryptMobile(msisdn)
        val formDataJson = JSONObject().put("mdnId", mdnId)

        val formData = formDataJson.toString().gsonHtmlSafe()

        // Unlike doMobileLogin, this endpoint takes the JSON as the raw body rather than as a form
        // field.
        val body = formData.toRequestBody("application/json; charset=UTF-8".toMediaType())

        val request = Request.Builder()
            .url("$BASE_URL/fetchSubscriberByMDN")
            .post(body)
            .build()

        // use closes the response whichever return or throw below ends the block.
        client.newCall(request).execute().use { resp ->
            val raw = resp.body?.string() ?: throw Exception("Empty subscriber response")
            val code = resp.code
            // Any 5xx becomes BankServerException whatever its body, while 4xx bodies still go on
            // to JSON parsing.
            if (code in 500..599) throw BankServerException("Ooredoo M-Faisa")

            // A non-JSON body throws JSONException here, which propagates to the caller uncaught.
            val data = JSONObject(raw)
            // The checks run in order and the first failure decides the exception, so an
            // unregistered number never reaches the mPIN check. Absent flags count as false.
            if (!data.optBoolean("success", false)) {
                val msg = data.optString("message").ifBlank { "Could not look up this number" }
                throw Exception(msg)
            }
            if (!data.optBoolean("subscriberRegistered", false)) {
                throw MfaisaNotRegisteredException()
            }
            if (!data.optBoolean("passwordCreated", false)) {
                throw MfaisaWalletNotReadyException(
                    "Set your M-Faisa mPIN in the Ooredoo SuperApp first, then try again.",
                )
            }
            // A missing activationPending defaults to false and lets the number through.
            if (data.optBoolean("activationPending", false)) {
                throw MfaisaWalletNotReadyException(
                    "Your M-Faisa wallet activation is still pending. Complete it in the Ooredoo SuperApp first.",
                )
            }
            // Only exactly "Full KYC" is accepted.
            val kyc = data.optString("kycStatus")
            // A missing kycStatus reads as "" and is rejected too, carrying an empty status.
            if (kyc != "Full KYC") throw MfaisaKycRequiredException(kyc)
            // The whole response object is returned, not a parsed model.
            return data
        }
    }

    /** Step 2 — login; returns the session + profile + pockets. */
    fun doMobileLogin(msisdn: String, pin: String): MfaisaLoginResult {
        // mobileNumber and userName each get their own encryption of the mobile.
        val mdnId = MfaisaCrypto.encryptMobile(msisdn)
        // A second call rather than reusing mdnId, so each field gets its own encryption.
        val userName = MfaisaCrypto.encryptMobile(msisdn)
        // The PIN is encrypted by its own MfaisaCrypto call, separate from the number.
        val encryptedPin = MfaisaCrypto.encryptPin(pin)
        // One ANDROID_ID value fills the deviceId, imieNumber and simId fields alike.
        val deviceId = androidId()
        val deviceInfo = JSONObject()
            .put("appType", "CustomerAndroid")
            .put("appversion", "1.0")
            .put("deviceId", deviceId)
            .put("deviceManufacturer", Build.MANUFACTURER)
            .put("imieNumber", deviceId)
            .put("ipaddress", "11.22.33.55")
            .put("latitude", "0.0")
            .put("longitude", "0.0")
            .put("simId", deviceId)
        val formDataJson = JSONObject()
            .put("deviceGeoInfo", deviceInfo)
            .put("mPin", encryptedPin)
            .put("mobileNumber", mdnId)
            .put("role", "RETAIL_SUBSCRIBER")
            .put("tenantCode", "ooredoo")
            .put("userName", userName)

        // Same escaping as in fetchSubscriber, applied before the text becomes a form field.
        val formData = formDataJson.toString().gsonHtmlSafe()

        val body = FormBody.Builder()
            .add("channel", "C03")
            .add("formData", formData)
            .add("formDataCs", "null")
            .build()

        val request = Request.Builder()
            .url("$BASE_URL/doMobileLogin")
            .post(body)
            .build()

        // As in fetchSubscriber, the body is read before the 5xx check.
        client.newCall(request).execute().use { resp ->
            val raw = resp.body?.string() ?: throw Exception("Empty login response")
            val code = resp.code
            if (code in 500..599) throw BankServerException("Ooredoo M-Faisa")

            // Trimming keeps leading whitespace from hiding the "[" that marks a failure reply.
            val trimmed = raw.trimStart()
            // Failed logins come back as a JSON array:
            // [{"message":"...","error":[{"errorMessage":"..."}]}].
            if (trimmed.startsWith("[")) {
                val arr = JSONArray(trimmed)
                val first = arr.optJSONObject(0)
                val errArr = first?.optJSONArray("error")
                val errObj = if (first != null && errArr != null) errArr.optJSONObject(0) else null
                // optString returns "" rather than null for a missing key, so these fallbacks
                // apply only when errObj or first is itself null.
                val msg = errObj?.optString("errorMessage")
                    ?: first?.optString("message")
                    ?: "Login failed"
                // The match ignores case; for example "Wrong PIN, one more attempt left" sets
                // lastAttempt to true.
                val lastAttempt = msg.contains("one more", true) || msg.contains("will lock", true)
                throw MfaisaInvalidPinException(msg, lastAttempt)
            }

            // A reply that is neither a JSON array nor an object ends here as a generic error
            // without the parser's message.
            val result = try {
                JSONObject(trimmed)
            } catch (e: JSONException) {
                throw Exception("Unexpected login response")
            }

            // An object reply without success=true is reported as a wrong PIN, never flagged as a
            // last attempt.
            if (!result.optBoolean("success", false)) {
                val msg = result.optString("message").ifBlank { "Login failed" }
                throw MfaisaInvalidPinException(msg, false)
            }
            val kyc = result.optString("kycStatus")
            // Unlike fetchSubscriber, a blank kycStatus passes; only a non-blank value other than
            // "Full KYC" is rejected.
            if (kyc.isNotBlank() && kyc != "Full KYC") throw MfaisaKycRequiredException(kyc)

            // The timeout falls back to 240 when missing or non-numeric: "300" gives 300, "" gives
            // 240. A missing loginExchangeKey becomes "" unchecked.
            val session = MfaisaSession(
                loginExchangeKey = result.optString("loginExchangeKey"),
                sessionTimeoutSec = result.optString("mobileLoginSessionTimeout")
                    .toIntOrNull() ?: 240,
                msisdn = msisdn, // the just-authenticated number, not a pocket field
                subscriberId = result.optString("suscriberId"),
            )

            // Only the first pocketDetails entry is used; a missing array or non-object first
            // entry gives an empty object, so every profile field takes its default.
            val details = result.optJSONArray("pocketDetails")
            val pocketDetail = if (details != null && details.optJSONObject(0) != null) {
                details.optJSONObject(0)
            } else JSONObject()
            // name falls back to "M-Faisa" and mdnId to the number that just logged in.
            val profile = MfaisaUserProfile(
                name = pocketDetail.optString("name").ifBlank { "M-Faisa" },
                email = pocketDetail.optString("eMailId"),
                mdnId = pocketDetail.optString("mdnId").ifBlank { msisdn },
                roleId = pocketDetail.optString("roleId"),
                walletId = pocketDetail.optString("walletId"),
                subscriberId = result.optString("suscriberId"),
                offerId = pocketDetail.optString("offerId"),
            )

            val pockets = mutableListOf<MfaisaPocket>()
            val summaries = pocketDetail.optJSONArray("pocketSummaryDetailsArrayDTO") ?: JSONArray()
            for (i in 0 until summaries.length()) {
                // getJSONObject throws JSONException for a non-object entry, unlike the opt calls
                // around it.
                val s = summaries.getJSONObject(i)
                // A missing balanceAmount yields currency MVR and balance 0.0.
                val bal = s.optJSONObject("balanceAmount") ?: JSONObject()
                pockets.add(
                    MfaisaPocket(
                        pocketId = s.optString("pocketId"),
                        pocketType = s.optString("pocketType"),
                        pocketValueType = s.optString("pocketValueType"),
                        nickname = s.optString("nickName"),
                        currency = bal.optString("currencyCode", "MVR"),
                        balance = bal.optDouble("amount", 0.0),
                        isDefault = s.optBoolean("isDefaultPocket", false),
                        isSecondary = s.optBoolean("isSecondaryPocket", false),
                        statusType = s.optString("statusType"),
                        displayName = s.optString("displayName"),
                    )
                )
            }
            // Pockets keep the server's order.
            return MfaisaLoginResult(session, profile, pockets)
        }
    }

    /** The device's ANDROID_ID, or sixteen zeros when it is unavailable. */
    private fun androidId(): String =
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "0000000000000000"

    /**
     * Holds the escaping helper shared by both requests.
     */
    companion object {
        /** Mimic Gson's default HTML-escaping on serialized JSON (= → \u003d)
         *  and undo org.json's escaped slashes. */
        private fun String.gsonHtmlSafe(): String =
            replace("\\/", "/").replace("=", "\\u003d")
    }
}
