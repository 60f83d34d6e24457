/*
 * Sends form-encoded POST requests for debit cards to a web endpoint and turns the JSON replies
 * into card lists or action results. Both public methods build a form body and attach session
 * cookies and fixed browser-style headers. They then run the call synchronously on one shared
 * OkHttpClient and parse the reply body. An empty or unparseable body becomes an empty list or a
 * failed result, while I/O errors from execute propagate to the caller.
 */
package sh.sar.basedbank.api.mib

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Client for MIB debit-card operations.
 *
 * Uses the WebView-style endpoint, authenticated with the session cookies and mbnonce.
 */
class MibCardsClient {

    private val BASE_WV_URL = "https://faisamobilex-wv.mib.com.mv"
    private val USER_AGENT =
        "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; wv) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Version/4.0 Chrome/129.0.6668.70 Mobile Safari/537.36"

    /**
     * One client with 20-second connect and read timeouts is shared by every request this instance
     * makes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The session's xxid is sent under both the xxid and IBSID cookie names, and nonceGenerator is
     * interpolated as text.
     */
    private fun cookieHeader(session: MibSession): String =
        "mbmodel=IOS-1.0; xxid=${session.xxid}; IBSID=${session.xxid}; " +
        "mbnonce=${session.nonceGenerator}; time-tracker=597"

    /**
     * Fetch the debit cards for the account.
     * Returns an empty list when the response is missing, unparseable or unsuccessful.
     *
     * @param loginTag Tag stored on each returned card.
     * @param profileId Profile id stored on each returned card; empty by default.
     */
    fun fetchCards(session: MibSession, loginTag: String, profileId: String = ""): List<MibCard> {
        // The range fields are fixed at 1 and 50, so a single call never asks for entries past
        // that range.
        val body = FormBody.Builder()
            .add("name", "")
            .add("start", "1")
            .add("end", "50")
            .add("includeCount", "1")
            .build()

        val request = Request.Builder()
            .url("$BASE_WV_URL/ajaxDebitCard/fetchCardInfos")
            .post(body)
            .header("Cookie", cookieHeader(session))
            .header("User-Agent", USER_AGENT)
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Accept", "*/*")
            .header("Origin", BASE_WV_URL)
            .header("Referer", "$BASE_WV_URL//debitCards?dashurl=1")
            .build()

        // use closes the response on every path, including the early returns below.
        return client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: return emptyList()
            // A body that is not JSON yields an empty list instead of throwing.
            val json = try { JSONObject(text) } catch (_: Exception) { return emptyList() }
            // optBoolean returns false when the key is absent, so a missing flag counts as
            // failure.
            if (!json.optBoolean("success")) return emptyList()
            val arr = json.optJSONArray("data") ?: return emptyList()
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // optString gives "" for a missing key, so a card is still built from a partial
                // object, tagged with the caller's loginTag and profileId.
                MibCard(
                    cardId           = obj.optString("cardId"),
                    maskedCardNumber = obj.optString("maskedCardNumber"),
                    cardStatus       = obj.optString("cardStatus"),
                    cardType         = obj.optString("cardType"),
                    cardTypeDesc     = obj.optString("cardTypeDesc"),
                    customerId       = obj.optString("customerId"),
                    phoneNumber      = obj.optString("phoneNumber"),
                    cardHolderName   = obj.optString("cardHolderName"),
                    loginTag         = loginTag,
                    profileId        = profileId
                )
            }
        }
    }

    /**
     * Freeze or unfreeze a card.
     *
     * @param cardId Opaque card ID from [MibCard.cardId].
     * @param action Endpoint name appended to /ajaxDebitCard/.
     * @param comments Text sent as the request's comments field.
     */
    fun setCardFreezeState(
        session: MibSession,
        cardId: String,
        action: String,
        comments: String
    ): MibCardActionResult {
        // The action argument picks the path segment, so the same request shape serves both freeze
        // and unfreeze.
        val body = FormBody.Builder()
            .add("cardId", cardId)
            .add("comments", comments)
            .build()

        val request = Request.Builder()
            .url("$BASE_WV_URL/ajaxDebitCard/$action")
            .post(body)
            .header("Cookie", cookieHeader(session))
            .header("User-Agent", USER_AGENT)
            .header("X-Requested-With", "XMLHttpRequest")
            .header("Accept", "*/*")
            .header("Origin", BASE_WV_URL)
            .header("Referer", "$BASE_WV_URL//debitCards/manage?cardId=$cardId&dashurl=1")
            .build()

        return client.newCall(request).execute().use { response ->
            val text = response.body?.string()
                ?: return MibCardActionResult(false, "", "")
            // A non-JSON reply maps to success=false with empty message and status code.
            val json = try { JSONObject(text) } catch (_: Exception) {
                return MibCardActionResult(false, "", "")
            }
            // Missing keys give false and "", so a reply without success is reported as a failed
            // action.
            MibCardActionResult(
                success           = json.optBoolean("success"),
                message           = json.optString("reasonText"),
                currentStatusCode = json.optString("currentStatusCode")
            )
        }
    }
}
