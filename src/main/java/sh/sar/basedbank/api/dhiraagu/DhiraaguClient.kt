/*
 * Finds whether a phone number is a prepaid or postpaid line, and who owns it, by calling the
 * operator's website. validateNumber first fetches the easy-pay page and pulls a nonce out of its
 * HTML. It then posts the number as JSON with that nonce as a header. respStatus and the first
 * service's prepaidIndicator choose the CustType. A missing body or nonce, or bad JSON, ends in
 * UNSUPPORTED, while exceptions from execute() itself reach the caller.
 */
package sh.sar.basedbank.api.dhiraagu

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Check if a Dhiraagu number is a prepaid or postpaid service and get the owner's name.
 */
class DhiraaguClient {

    /**
     * Own client with 15 second connect and read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * RELOAD stands for prepaid, BILL_PAY for postpaid, and UNSUPPORTED for anything else or a
     * failure.
     */
    enum class CustType { RELOAD, BILL_PAY, UNSUPPORTED }
    /**
     * ownerName defaults to empty, which is what early failures return.
     */
    data class Result(val type: CustType, val ownerName: String = "")

    companion object {
        private const val UA = "Mozilla/5.0 (X11; Linux x86_64; rv:150.0) Gecko/20100101 Firefox/150.0"
    }

    // Scrape nonce, then check number
    fun validateNumber(number: String): Result {
        val pageResp = client.newCall(
            Request.Builder()
                .url("https://www.dhiraagu.com.mv/services/easy-pay")
                .header("User-Agent", UA)
                .get().build()
        ).execute()
        val html = pageResp.body?.string() ?: return Result(CustType.UNSUPPORTED)
        pageResp.close()

        // The page embeds the nonce as: var nonce = "..."
        val nonce = Regex("var nonce = \"([^\"]+)\"").find(html)?.groupValues?.getOrNull(1)
            ?: return Result(CustType.UNSUPPORTED)

        // The number is sent as given in a one-field JSON body.
        val json = JSONObject().put("number", number).toString()
        // The post reuses the scraped nonce, so it depends on the page fetch above.
        val resp = client.newCall(
            Request.Builder()
                .url("https://www.dhiraagu.com.mv/api/sdk-dhr-webapi.ashx?website_id=WEBSITE_ID_PLACEHOLDER&sub=dhiraaguIO&act=infoUnlisted")
                .post(json.toRequestBody("application/json".toMediaType()))
                .header("User-Agent", UA)
                .header("nonce", nonce)
                .header("Origin", "https://dhiraagu.com.mv")
                .build()
        ).execute()

        val body = resp.body?.string() ?: return Result(CustType.UNSUPPORTED)
        resp.close()

        return try {
            val root = JSONObject(body)

            // Return unsupported if the status is not OK
            if (root.optString("respStatus") != "OK") return Result(CustType.UNSUPPORTED)

            // Check if prepaid indicator is Y or N
            val prepaidIndicator = root.optJSONArray("serviceDetails")
                ?.optJSONObject(0)?.optString("prepaidIndicator")

            // A missing owner block or name gives an empty string.
            val ownerName = root.optJSONObject("accountOwnerInfo")?.optString("name") ?: ""

            // Only the first service entry is read; "Y" gives RELOAD, and a missing array gives
            // UNSUPPORTED but keeps the name.
            when (prepaidIndicator) {
                "Y"  -> Result(CustType.RELOAD, ownerName)
                "N"  -> Result(CustType.BILL_PAY, ownerName)
                else -> Result(CustType.UNSUPPORTED, ownerName)
            }
        } catch (_: Exception) {
            // Malformed JSON drops the owner name along with the type.
            Result(CustType.UNSUPPORTED)
        }
    }
}
