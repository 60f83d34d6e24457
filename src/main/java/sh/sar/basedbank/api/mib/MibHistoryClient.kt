/*
 * Fetches one page of an MIB account's history. It posts a form to the web-view AJAX endpoint with
 * the session's cookies and browser-like headers, then maps each JSON row to a BankTransaction
 * tagged with source "MIB" and the caller's account number and display name. Pages are inclusive
 * 1-based row ranges, and the reply's total row count is returned alongside the rows. A reply that
 * is not JSON, is unsuccessful or has no data gives an empty page with total 0, while HTTP 419 is
 * thrown.
 */
package sh.sar.basedbank.api.mib

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankTransaction

/**
 * Client for an MIB account's transaction history on the web-view AJAX channel. The caller has
 * already switched the session to the account's profile.
 */
class MibHistoryClient {

    private val BASE_WV_URL = "https://faisamobilex-wv.mib.com.mv"

    /**
     * Connect and read each wait up to 20 seconds before the call throws.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The session's xxid fills both the xxid and IBSID cookies, and its nonceGenerator is sent as
     * mbnonce.
     */
    private fun cookieHeader(session: MibSession) =
        "mbmodel=IOS-1.0; xxid=${session.xxid}; IBSID=${session.xxid}; mbnonce=${session.nonceGenerator}; time-tracker=597"

    /**
     * Rows start..start+pageSize-1 (1-based, inclusive) and the server's total row count. Any
     * failure gives an empty page with total 0; 419 is thrown as SessionExpiredException.
     */
    fun fetchHistory(
        session: MibSession,
        accountNumber: String,
        accountDisplayName: String,
        start: Int,
        pageSize: Int
    ): Pair<List<BankTransaction>, Int> {
        // The end row is inclusive: start 21 with pageSize 20 asks for rows 21 to 40.
        val body = FormBody.Builder()
            .add("accountNo", accountNumber)
            .add("start", start.toString())
            .add("end", (start + pageSize - 1).toString())
            .add("includeCount", "1")
            .build()
        val request = Request.Builder().url("$BASE_WV_URL/ajaxAccount/fetchAccountHistory").post(body)
            .header("Cookie", cookieHeader(session))
            .header("User-Agent", "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/129.0.6668.70 Mobile Safari/537.36")
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Accept", "*/*")
            .header("Origin", BASE_WV_URL)
            .header("Referer", "$BASE_WV_URL/accounts")
            .build()
        // use closes the response body on every exit, including the throw and the early returns
        // below.
        client.newCall(request).execute().use { response ->
            if (response.code == 419) throw SessionExpiredException()
            // Because use is inline, these returns leave fetchHistory itself, not just the lambda.
            val json = try { JSONObject(response.body?.string() ?: "") } catch (_: Exception) { return emptyList<BankTransaction>() to 0 }
            if (!json.optBoolean("success")) return emptyList<BankTransaction>() to 0
            val arr = json.optJSONArray("data") ?: return emptyList<BankTransaction>() to 0
            val rows = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing amount becomes 0.0 and a missing currency becomes "MVR", so every row
                // gets a value.
                BankTransaction(
                    id = o.optString("trxId"),
                    date = o.optString("date"),
                    description = o.optString("description"),
                    amount = o.optDouble("amount", 0.0),
                    currency = o.optString("currency", "MVR"),
                    // Photos are looked up by the beneficiary's nickname, so it stands as the
                    // counterparty.
                    counterpartyName = o.optString("benefName").takeIf { it.isNotBlank() },
                    reference = o.optString("reference").takeIf { it.isNotBlank() },
                    accountNumber = accountNumber,
                    accountDisplayName = accountDisplayName,
                    source = "MIB",
                )
            }
            // total_count is read as text, so a numeric or a quoted count both parse. A missing or
            // non-numeric value gives 0.
            return rows to (json.optString("total_count").toIntOrNull() ?: 0)
        }
    }
}
