/*
 * Fetches wallet payment tokens for a card by posting JSON to one token endpoint, in up to three
 * requests. The first request asks for a quantity of tokens. Code 0 returns the tokens at once,
 * while code 99 leads to a second request that adds a channel field and must answer 22. A third
 * request then adds the OTP and must answer 0. Each request goes through post, which attaches the
 * session's bearer token and app headers, and parseTokens turns the payload array into token
 * objects; any other reply code throws with the server's message.
 */
package sh.sar.basedbank.api.bml

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class BmlTapToPayClient {
    private val client = newBmlApiClient()

    /**
     * Quantity defaults to 3, and otp is only sent when the first reply asks for it, so a caller
     * may pass a placeholder when no OTP is expected.
     */
    fun fetchTokens(session: BmlSession, cardId: String, otp: String, quantity: Int = 3): List<BmlWalletToken> {
        val body = JSONObject()
        body.put("type", "track2")
        body.put("cardid", cardId)
        body.put("quantity", quantity)

        val response = post(
            session,
            "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/walletpayments/gettoken",
            body
        )

        if (response.optInt("code") == 0) {
            return parseTokens(response.optJSONArray("payload"))
        }

        // Code 99 means an OTP is required: request the OTP channel, then resend with the OTP
        if (response.optInt("code") != 99) {
            throw Exception(response.optString("message", "Token request failed"))
        }

        // Copying through toString gives a fresh object, so body stays as it was, and each later
        // body keeps all earlier fields, so the third request carries type, cardid, quantity,
        // channel and otp together.
        val channelBody = JSONObject(body.toString())
        channelBody.put("channel", "token")
        val channelResponse = post(
            session,
            "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/walletpayments/gettoken",
            channelBody
        )

        if (channelResponse.optInt("code") != 22) {
            throw Exception(channelResponse.optString("message", "OTP channel request failed"))
        }

        val verifyBody = JSONObject(channelBody.toString())
        verifyBody.put("otp", otp)
        val verifyResponse = post(
            session,
            "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/walletpayments/gettoken",
            verifyBody
        )

        if (verifyResponse.optInt("code") != 0) {
            throw Exception(verifyResponse.optString("message", "Token fetch failed"))
        }

        return parseTokens(verifyResponse.optJSONArray("payload"))
    }

    /**
     * The HTTP status is not checked, so any reply whose text parses as a JSON object is returned;
     * a missing body throws "Empty response" and non-JSON text makes the JSONObject constructor
     * throw.
     */
    private fun post(session: BmlSession, url: String, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .build()

        // use closes the response even when reading or parsing throws.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: throw Exception("Empty response")
            return JSONObject(text)
        }
    }

    /**
     * A null payload yields an empty list, while a missing token, expiry, app_code or service_code
     * makes getString throw and fails the whole fetch; data and valid_until fall back to empty
     * strings.
     */
    private fun parseTokens(array: JSONArray?): List<BmlWalletToken> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { i ->
            val tokenJson = array.getJSONObject(i)
            BmlWalletToken(
                token = tokenJson.getString("token"),
                expiry = tokenJson.getString("expiry"),
                appCode = tokenJson.getString("app_code"),
                serviceCode = tokenJson.getString("service_code"),
                data = tokenJson.optString("data", ""),
                validUntil = tokenJson.optString("valid_until", "")
            )
        }
    }
}
