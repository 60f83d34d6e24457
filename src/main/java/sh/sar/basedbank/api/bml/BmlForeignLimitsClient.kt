/*
 * Fetches a session's foreign spending limits over HTTP and turns the JSON reply into
 * BmlForeignLimit objects. fetchForeignLimits sends a bearer-authenticated request, reads and
 * closes the response, and throws AuthExpiredException on 401 or 419. Otherwise it passes the body
 * to parseForeignLimits, which returns an empty list rather than throwing when the reply is
 * unsuccessful or malformed.
 */
package sh.sar.basedbank.api.bml

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class BmlForeignLimitsClient {

    private val BASE_URL = "https://app.bankofmaldives.com.mv/api/v2"

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Runs synchronously and blocks until the reply arrives. Network errors from execute() reach
     * the caller, but parse errors do not.
     */
    fun fetchForeignLimits(session: BmlSession): List<BmlForeignLimit> {
        val request = Request.Builder()
            .url("$BASE_URL/foreign-limits")
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("Accept", "application/json")
            .build()
        val resp = client.newCall(request).execute()
        val code = resp.code
        // The body is read in full before close(), because it cannot be read once the response is
        // closed.
        val body = resp.body?.string()
        resp.close()
        // Other error statuses still go on to parsing, where a reply without a true success flag
        // gives an empty list.
        if (code == 401 || code == 419) throw AuthExpiredException()
        if (body == null) return emptyList()

        return parseForeignLimits(body)
    }

    private fun parseForeignLimits(json: String): List<BmlForeignLimit> {
        return try {
            val root = JSONObject(json)
            if (!root.optBoolean("success", false)) return emptyList()
            val arr = root.optJSONArray("payload") ?: return emptyList()
            val result = mutableListOf<BmlForeignLimit>()
            for (i in 0 until arr.length()) {
                val item  = arr.getJSONObject(i)
                // A missing category becomes an empty JSONObject, so its optDouble calls below
                // fall back to 0.0.
                val usage = item.optJSONObject("usageByCategory") ?: JSONObject()
                val atm   = usage.optJSONObject("ATM")  ?: JSONObject()
                val ecom  = usage.optJSONObject("ECOM") ?: JSONObject()
                val pos   = usage.optJSONObject("POS")  ?: JSONObject()
                result.add(BmlForeignLimit(
                    type              = item.optString("type", "Debit"),
                    used              = item.optDouble("used", 0.0),
                    totalLimit        = item.optDouble("totalLimit", 0.0),
                    generalCap        = item.optDouble("generalCap", 0.0),
                    generalRemaining  = item.optDouble("generalRemaining", 0.0),
                    medicalRemaining  = item.optDouble("medicalRemaining", 0.0),
                    isAtmEnabled      = item.optBoolean("isAtmEnabled", false),
                    isPosEnabled      = item.optBoolean("isPosEnabled", false),
                    atmRemaining      = atm.optDouble("remaining", 0.0),
                    atmLimit          = atm.optDouble("limit", 0.0),
                    ecomRemaining     = ecom.optDouble("remaining", 0.0),
                    ecomLimit         = ecom.optDouble("limit", 0.0),
                    posRemaining      = pos.optDouble("remaining", 0.0),
                    posLimit          = pos.optDouble("limit", 0.0)
                ))
            }
            result
        } catch (_: Exception) {
            // Any error, such as a non-object array element, drops every entry parsed so far.
            emptyList()
        }
    }
}
