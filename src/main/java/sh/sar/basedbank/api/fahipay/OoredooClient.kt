package sh.sar.basedbank.api.fahipay

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Ooredoo Maldives number validation client.
 *
 * Returns the customer type (PRE / POST / HYBRID) for a Maldivian mobile number.
 */
class OoredooClient {

    /**
     * UNSUPPORTED covers unknown types, empty bodies and unparsable replies.
     */
    enum class CustType { PRE, POST, HYBRID, UNSUPPORTED }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Validate a Maldivian mobile number via Ooredoo's public endpoint.
     * [number] must be the local part, without the 960 prefix.
     */
    fun validateNumber(number: String): CustType {
        // The 960 prefix is added here, so a number already carrying it becomes 960960....
        val url = "https://www.ooredoo.mv/ooredoo-prod/QuickPayPackage/v1/" +
            "numberTypeValidation?action=cust_details&msisdn=960$number"
        val response = client.newCall(Request.Builder().url(url).get().build()).execute()
        // A null body returns early without closing the response.
        val body = response.body?.string() ?: return CustType.UNSUPPORTED
        response.close()

        return try {
            val json = JSONObject(body)
            // A literal "null" string counts as missing, like a blank value.
            val custType = json.optJSONObject("data")?.optString("custType")
                ?.takeIf { it.isNotBlank() && it != "null" }
            when (custType) {
                "PRE" -> CustType.PRE
                "POST" -> CustType.POST
                "HYBRID" -> CustType.HYBRID
                else -> CustType.UNSUPPORTED
            }
        } catch (_: Exception) {
            // Parse errors map to UNSUPPORTED, but network errors from execute still throw to the
            // caller.
            CustType.UNSUPPORTED
        }
    }
}
