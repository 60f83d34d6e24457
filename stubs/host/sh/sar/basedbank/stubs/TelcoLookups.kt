package sh.sar.basedbank.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the two carriers' public number lookups that the app's FahiPay payments use:
 * Ooredoo's quick-pay package check (www.ooredoo.mv, #72) and Dhiraagu's easy-pay page and its
 * number lookup (www.dhiraagu.com.mv, #73-#74), on the numbers seeded in the "telco" part of
 * bank-seed.json. Dhiraagu's lookup needs a nonce from a page it served.
 */
class TelcoLookups(seed: JSONObject) : Bank("TELCO") {

    override val hosts = setOf("www.ooredoo.mv", "www.dhiraagu.com.mv")

    private val ooredoo = seed.list("ooredoo")
    private val dhiraagu = seed.list("dhiraagu")
    private val nonces = HashSet<String>()

    override fun handle(call: Call): MockResponse = when (call.host to call.path) {
        "www.ooredoo.mv" to "/ooredoo-prod/QuickPayPackage/v1/numberTypeValidation" -> {
            val n = ooredoo.firstOrNull { "960" + it.getString("msisdn") == call.query["msisdn"] }
            if (call.query["action"] == "cust_details" && n != null) jsonResponse(obj("data" to obj("custType" to n.getString("custType"))))
            else jsonResponse(obj("data" to null))
        }
        "www.dhiraagu.com.mv" to "/services/easy-pay" -> {
            val nonce = randomToken(10).lowercase()
            nonces.add(nonce)
            htmlResponse("<!DOCTYPE html><html><head><script>var nonce = \"$nonce\";</script></head><body>Easy Pay</body></html>")
        }
        "www.dhiraagu.com.mv" to "/api/sdk-dhr-webapi.ashx" -> dhiraaguLookup(call)
        else -> notFound()
    }

    override fun expireSessions() = nonces.clear()

    private fun dhiraaguLookup(c: Call): MockResponse {
        if (c.method != "POST" || c.header("nonce") !in nonces) return jsonResponse(obj("respStatus" to "INVALID_NONCE"), 403)
        val n = dhiraagu.firstOrNull { it.getString("number") == c.json.optString("number") }
            ?: return jsonResponse(obj("respStatus" to "NOT_FOUND"))
        return jsonResponse(obj("respStatus" to "OK",
            "serviceDetails" to JSONArray().put(obj("prepaidIndicator" to if (n.getBoolean("prepaid")) "Y" else "N")),
            "accountOwnerInfo" to obj("name" to n.getString("name"))))
    }
}
