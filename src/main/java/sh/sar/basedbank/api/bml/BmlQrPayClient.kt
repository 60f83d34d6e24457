/*
 * Looks up a scanned pay request, then pays it through three POSTs to one wallet pay endpoint.
 * lookupPayRequest puts the encoded target in the URL path, reads the payload into a BmlQrPayInfo,
 * and throws on any failure. The three pay methods send the same approve body, first adding a
 * token channel and then an otp. Each takes the session, requestId, amount and currency as
 * arguments, in the same types that BmlQrPayInfo carries. preInitiatePayment and initiatePayment
 * return true only on their expected server code, while confirmPayment turns failures into a
 * BmlQrPayResult instead of throwing.
 */
package sh.sar.basedbank.api.bml

import android.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BmlQrPayClient {

    /**
     * One client instance, shared by all four calls.
     */
    private val client = newBmlApiClient()

    fun lookupPayRequest(session: BmlSession, payTarget: String): BmlQrPayInfo {
        // Base64 without padding or line breaks keeps the hash on one line, so it fits in the
        // path; for example "ab" encodes to "YWI" instead of "YWI=".
        val trxHash = Base64.encodeToString(payTarget.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP)
        val request = bmlApiRequest(
            session,
            "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/walletpayments/payrequest/$trxHash"
        )
        // use closes the response on every return and throw path; a network failure inside execute
        // still propagates as an IOException.
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: throw Exception("No response")
            // An HTML or empty body fails here with the HTTP status, not with a JSON parse error;
            // for example "" does not start with "{" and is rejected.
            if (!raw.trimStart().startsWith("{"))
                throw Exception("Unexpected non-JSON response (HTTP ${response.code})")
            val root = JSONObject(raw)
            if (!root.optBoolean("success")) {
                val code = root.optInt("code")
                // The exception passes the server's numeric code on to callers; a blank message
                // becomes "Lookup failed".
                throw BmlQrPayLookupException(code, root.optString("message").ifBlank { "Lookup failed" })
            }
            // getJSONObject throws if payload is absent, unlike the opt lookups that follow, which
            // fall back to empty values.
            val payload = root.getJSONObject("payload")
            val merchant = payload.optString("narrative2").trim()
            val merchantAddress = payload.optString("narrative3").trim()
            val requestId = payload.optString("trxn_hash")
            val accountNo = payload.optString("narrative1").trim()
            // A missing or non-numeric amount becomes 0.0 rather than failing the lookup.
            val amount = payload.optString("amount").toDoubleOrNull() ?: 0.0
            val currency = payload.optString("currency").ifBlank { "MVR" }
            // Blank parts are dropped, so "Shop" and "" give "Shop", while "Shop" and "Main St"
            // give "Shop, Main St".
            val fullMerchant = listOf(merchant, merchantAddress).filter { it.isNotBlank() }.joinToString(", ")
            // merchantName is filled from narrative1, and the other two narratives go into
            // merchantAddress.
            return BmlQrPayInfo(
                requestId = requestId,
                merchantName = accountNo,
                merchantAddress = fullMerchant,
                amount = amount,
                currency = currency,
            )
        }
    }

    fun preInitiatePayment(
        session: BmlSession,
        debitAccount: String,
        requestId: String,
        amount: Double,
        currency: String,
    ): Boolean {
        val body = JSONObject().apply {
            put("action", "approve")
            put("debitAccount", debitAccount)
            put("requestId", requestId)
            put("amount", amount)
            put("currency", currency)
            // no channel key at this step
        }
        val request = Request.Builder()
            .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/walletpayments/pay")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: return false
            val root = try { JSONObject(raw) } catch (_: Exception) { return false }
            // True only when success is set and the code is exactly 99; a missing body or non-JSON
            // text also gives false rather than an exception.
            return root.optBoolean("success") && root.optInt("code") == 99
        }
    }

    fun initiatePayment(
        session: BmlSession,
        debitAccount: String,
        requestId: String,
        amount: Double,
        currency: String,
    ): Boolean {
        val body = JSONObject().apply {
            put("action", "approve")
            put("debitAccount", debitAccount)
            put("requestId", requestId)
            put("amount", amount)
            put("currency", currency)
            // The channel token key is all that separates this body from the one
            // preInitiatePayment sends.
            put("channel", "token")
        }
        val request = Request.Builder()
            .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/walletpayments/pay")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: return false
            val root = try { JSONObject(raw) } catch (_: Exception) { return false }
            // Here the accepted code is 22; a success flag with any other code still returns
            // false.
            return root.optBoolean("success") && root.optInt("code") == 22
        }
    }

    fun confirmPayment(
        session: BmlSession,
        debitAccount: String,
        requestId: String,
        amount: Double,
        currency: String,
        otp: String,
    ): BmlQrPayResult {
        val body = JSONObject().apply {
            put("action", "approve")
            put("debitAccount", debitAccount)
            put("requestId", requestId)
            put("amount", amount)
            put("currency", currency)
            put("channel", "token")
            // Only this call sends the otp; the other fields repeat those of the two earlier
            // calls.
            put("otp", otp)
        }
        val request = Request.Builder()
            .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/walletpayments/pay")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string() ?: return BmlQrPayResult(false, errorMessage = "No response")
            val root = try { JSONObject(raw) } catch (_: Exception) { return BmlQrPayResult(false, errorMessage = "Parse error") }
            if (!root.optBoolean("success")) {
                return BmlQrPayResult(
                    success = false,
                    errorMessage = root.optString("message").ifBlank { "Payment failed" },
                )
            }
            // optJSONObject gives null when payload is missing, so merchant and amount fall back
            // to "" and currency to the value sent.
            val payload = root.optJSONObject("payload")
            return BmlQrPayResult(
                success = true,
                merchant = payload?.optString("merchant") ?: "",
                amount = payload?.optString("amount") ?: "",
                currency = payload?.optString("currency") ?: currency,
            )
        }
    }

}
