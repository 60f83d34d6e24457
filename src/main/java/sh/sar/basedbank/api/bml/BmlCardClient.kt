/*
 * Sends a card freeze or unfreeze request and turns the JSON reply into a BmlCardActionResult.
 * Expired sessions and server errors throw, while an unparsable reply becomes a failed result.
 */
package sh.sar.basedbank.api.bml

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import sh.sar.basedbank.api.models.BankServerException

/**
 * Card-specific BML API calls — freeze / unfreeze.
 * POST api/mobile/services/card/freeze  { card, action }
 * Returns { success, code, payload }
 */
internal class BmlCardClient {

    private val client = newBmlApiClient()

    fun setCardFreezeState(session: BmlSession, cardId: String, action: String): BmlCardActionResult {
        val body = JSONObject().apply {
            put("card",   cardId)
            put("action", action)
        }
        val request = Request.Builder()
            .url("$BML_BASE_URL/api/mobile/services/card/freeze")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("accept", "application/json")
            .build()

        val response = client.newCall(request).execute()
        val code = response.code
        val json = response.body?.string()
        // The body is read into a string before closing, so the response is released before the
        // status checks can throw.
        response.close()

        // 401 and 419 both mean the session expired, so callers must re-authenticate instead of
        // reading a result.
        if (code == 401 || code == 419) throw AuthExpiredException()
        if (code in 500..599) throw BankServerException("BML")

        return try {
            val obj = JSONObject(json ?: "")
            // Both conditions must hold, so success true with code 5 still yields false.
            val success = obj.optBoolean("success") && obj.optInt("code") == 0
            // Falls back to message when payload is absent or blank.
            val message = obj.optString("payload").ifBlank { obj.optString("message") }
            BmlCardActionResult(success, message)
        } catch (_: Exception) {
            BmlCardActionResult(false, "")
        }
    }
}
