/*
 * Sends transfers and resolves payee details through the bank's web-view AJAX endpoints, posting
 * form bodies over one shared OkHttp client with 15-second connect and read timeouts. Every
 * request passes through withWvHeaders, which builds cookies from the caller's MibSession, so a
 * session must exist before any call. lookup routes to one of three private endpoints by input
 * shape, and transfer posts the payment with an OTP. All calls block the calling thread.
 */
package sh.sar.basedbank.api.mib

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MibTransferClient {

    private val BASE_WV_URL = "https://faisamobilex-wv.mib.com.mv"

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Sends session.xxid as both the xxid and IBSID cookies and session.nonceGenerator as mbnonce;
     * every other cookie value is fixed.
     */
    private fun cookieHeader(session: MibSession) =
        "mbmodel=IOS-1.0; xxid=${session.xxid}; IBSID=${session.xxid}; mbnonce=${session.nonceGenerator}; time-tracker=597"

    /**
     * header() replaces any same-named header already on the builder, and the same builder is
     * returned so callers can chain build().
     */
    private fun withWvHeaders(builder: Request.Builder, session: MibSession) = builder
        .header("Cookie", cookieHeader(session))
        .header("User-Agent", "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/129.0.6668.70 Mobile Safari/537.36")
        .header("X-Requested-With", "XMLHttpRequest")
        .header("Accept", "*/*")
        .header("Origin", BASE_WV_URL)
        .header("Referer", "$BASE_WV_URL/transfer/quick")

    fun transfer(
        session: MibSession,
        fromAccount: String,
        toAccount: String,
        amount: String,
        currencyCode: String,
        benefName: String,
        bankNo: Int,
        purpose: String,
        otp: String
    ): MibTransferResult {
        // Only bankNo 2 uses transferInternal; every other value goes to transferLocal, and bankNo
        // is still sent in the body.
        val endpoint = if (bankNo == 2) "transferInternal" else "transferLocal"

        // One currency code fills both source and beneficiary currency, and a blank purpose such
        // as "  " is posted as "-".
        val body = FormBody.Builder()
            .add("benefName", benefName)
            .add("benefNo", "0")
            .add("fromAccountNo", fromAccount)
            .add("benefAccountNo", toAccount)
            .add("transferCy", currencyCode)
            .add("benefCurrencyCode", currencyCode)
            .add("amount", amount)
            .add("bankNo", bankNo.toString())
            .add("purpose", purpose.ifBlank { "-" })
            .add("otp", otp)
            .add("otpType", "3")
            .build()

        val request = withWvHeaders(Request.Builder().url("$BASE_WV_URL/ajaxTransfer/$endpoint").post(body), session).build()
        // Status 419 raises SessionExpiredException before the body is read; no other status is
        // checked, so success depends only on the JSON success flag.
        client.newCall(request).execute().use { response ->
            if (response.code == 419) throw SessionExpiredException()
            val text = response.body?.string() ?: ""

            // An empty or non-JSON body becomes null and takes the failure branch.
            val json = try { JSONObject(text) } catch (e: Exception) { null }
            if (json != null && json.optBoolean("success")) {
                val data = json.optJSONArray("data")
                // Only the first data element is read; a missing or empty array still returns
                // success with empty trxId and date.
                val first = data?.optJSONObject(0)
                return MibTransferResult(
                    success = true,
                    trxId = first?.optString("trxId") ?: "",
                    date = first?.optString("date") ?: ""
                )
            } else {
                // A blank or missing reasonText gives "Transfer failed".
                val reason = json?.optString("reasonText")?.ifBlank { null } ?: "Transfer failed"
                return MibTransferResult(success = false, errorMessage = reason)
            }
        }
    }

    /**
     * Trims, then routes by shape: 13 digits starting with 7 to lookupIpsAccount, 17 digits
     * starting with 9 to lookupAccountName, and 7 or 9 plus six digits, A or a plus six digits, or
     * anything containing @ to lookupAlias. For example, " 7123456 " becomes an alias and
     * "7123456789012" an IPS account. Any other input throws before any request is made.
     */
    fun lookup(session: MibSession, input: String): MibIpsAccountInfo {
        val trimmed = input.trim()
        return when {
            trimmed.matches(Regex("^7\\d{12}$")) -> lookupIpsAccount(session, trimmed)
            trimmed.matches(Regex("^9\\d{16}$")) -> lookupAccountName(session, trimmed)
            trimmed.matches(Regex("^[79]\\d{6}$")) -> lookupAlias(session, trimmed)
            trimmed.matches(Regex("^[Aa]\\d{6}$")) -> lookupAlias(session, trimmed)
            trimmed.contains("@") -> lookupAlias(session, trimmed)
            else -> throw MibLookupException("Unrecognized account number format")
        }
    }

    private fun lookupIpsAccount(session: MibSession, accountNumber: String): MibIpsAccountInfo {
        val formBody = FormBody.Builder()
            .add("benefAccount", accountNumber)
            .build()
        val request = withWvHeaders(Request.Builder().url("$BASE_WV_URL/AjaxAlias/getIPSAccount").post(formBody), session).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            val json = try { JSONObject(text) } catch (e: Exception) { null }
            // A non-2xx status, non-JSON body or false success throws, preferring the trimmed
            // reasonText, else a message such as "Request failed (500)"; 419 gets no special
            // handling here.
            if (!response.isSuccessful || json == null || !json.optBoolean("success")) {
                val reason = json?.optString("reasonText")?.trim()
                throw MibLookupException(reason.takeIf { !it.isNullOrBlank() } ?: "Request failed (${response.code})")
            }
            // Currency is always MVR, and the account number echoes the caller's input.
            return MibIpsAccountInfo(
                accountName = json.optString("accountName").trim(),
                accountNumber = accountNumber,
                bankBic = json.optString("bankBic"),
                currency = "MVR"
            )
        }
    }

    private fun lookupAccountName(session: MibSession, accountNumber: String): MibIpsAccountInfo {
        val formBody = FormBody.Builder()
            .add("accountNo", accountNumber)
            .build()
        val request = withWvHeaders(Request.Builder().url("$BASE_WV_URL/ajaxBeneficiary/getAccountName").post(formBody), session).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            val json = try { JSONObject(text) } catch (e: Exception) { null }
            if (!response.isSuccessful || json == null || !json.optBoolean("success")) {
                val reason = json?.optString("reasonText")?.trim()
                throw MibLookupException(reason.takeIf { !it.isNullOrBlank() } ?: "Request failed (${response.code})")
            }
            // Response may be flat or nested under "data"
            val accountName = json.optString("accountName").ifBlank { json.optJSONObject("data")?.optString("accountName") ?: "" }
            val currencyCode = json.optString("currencyCode").ifBlank { json.optJSONObject("data")?.optString("currencyCode") ?: "" }
            // Numeric code 840 maps to USD and 462 to MVR; any other or missing code gives an
            // empty string.
            val resolvedCurrency = when (currencyCode) {
                "840" -> "USD"
                "462" -> "MVR"
                else -> ""
            }
            return MibIpsAccountInfo(
                accountName = accountName.trim(),
                accountNumber = accountNumber,
                bankBic = "MADVMVMV",
                currency = resolvedCurrency
            )
        }
    }

    private fun lookupAlias(session: MibSession, aliasName: String): MibIpsAccountInfo {
        val formBody = FormBody.Builder()
            .add("aliasName", aliasName)
            .build()
        val request = withWvHeaders(Request.Builder().url("$BASE_WV_URL/AjaxAlias/getAlias").post(formBody), session).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            val json = try { JSONObject(text) } catch (e: Exception) { null }
            if (!response.isSuccessful || json == null || !json.optBoolean("success")) {
                val reason = json?.optString("reasonText")?.trim()
                throw MibLookupException(reason.takeIf { !it.isNullOrBlank() } ?: "Request failed (${response.code})")
            }
            // getJSONObject throws JSONException, not MibLookupException, if data or CdtrAcct is
            // absent. Account number and BIC come from the server, not from the alias.
            val data = json.getJSONObject("data")
            val cdtrAcct = data.getJSONObject("CdtrAcct")
            return MibIpsAccountInfo(
                accountName = data.optString("BfyNm").trim(),
                accountNumber = cdtrAcct.optString("Acct"),
                bankBic = cdtrAcct.optString("FinInstnId")
            )
        }
    }
}
