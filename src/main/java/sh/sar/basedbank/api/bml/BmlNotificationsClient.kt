/*
 * Fetches one page of BML notifications as AppNotification items and can mark every notification
 * read. fetchNotifications sends an authorized GET built by bmlApiRequest, reads the body and
 * hands it to parseResponse. A failed status, a missing body or any exception yields an empty
 * FetchResult with total 0. parseResponse builds fixed Bank, Group and Type rows, adds each data
 * field under a formatKey label, and dates items with the shared sdf.
 */
package sh.sar.basedbank.api.bml

import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import sh.sar.basedbank.ui.home.AppNotification

private const val BML_NOTIF_BASE = "https://app.bankofmaldives.com.mv"

class BmlNotificationsClient {

    data class FetchResult(val items: List<AppNotification>, val total: Int)

    private val client = newBmlApiClient()
    /**
     * Pattern has no zone suffix, so created_at is read in the device's default time zone; parse
     * ignores trailing text such as fractional seconds.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    fun fetchNotifications(
        session: BmlSession,
        loginId: String,
        group: String = "ALL",
        page: Int = 1,
    ): FetchResult {
        return try {
            val request = bmlApiRequest(session, "$BML_NOTIF_BASE/api/v2/notifications?group=$group&page=$page")
            val response = client.newCall(request).execute()
            // Closing here releases the connection before the early return.
            if (!response.isSuccessful) { response.close(); return FetchResult(emptyList(), 0) }
            // string() consumes the body, so it is read before the response is closed.
            val body = response.body?.string(); response.close()
            if (body == null) return FetchResult(emptyList(), 0)
            parseResponse(body, loginId)
        } catch (_: Exception) {
            FetchResult(emptyList(), 0)
        }
    }

    fun markAllRead(session: BmlSession): Boolean {
        val body = """{"all":true}""".toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$BML_NOTIF_BASE/api/v2/notifications/read")
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("User-Agent", BML_USER_AGENT)
            .header("x-app-version", BML_APP_VERSION)
            .header("accept", "application/json")
            .put(body)
            .build()
        // A network failure and a non-2xx status both report false.
        return try {
            val response = client.newCall(request).execute()
            val ok = response.isSuccessful
            response.close()
            ok
        } catch (_: Exception) {
            false
        }
    }

    private fun parseResponse(body: String, loginId: String): FetchResult {
        val root = JSONObject(body)
        // A missing success flag reads as false, giving no items and total 0.
        if (!root.optBoolean("success")) return FetchResult(emptyList(), 0)
        val total = root.optInt("total", 0)
        // total is kept even when payload is absent.
        val payload = root.optJSONArray("payload") ?: return FetchResult(emptyList(), total)
        val items = mutableListOf<AppNotification>()
        for (i in 0 until payload.length()) {
            val notif = payload.getJSONObject(i)
            val data = notif.optJSONObject("data")
            val details = buildList {
                add("Bank" to "BML")
                add("Group" to notif.optString("group"))
                add("Type" to notif.optString("type"))
                if (data != null) {
                    data.keys().forEach { key ->
                        val value = data.opt(key)
                        // Every non-blank data field is added as a detail row, in the order the
                        // keys come back; a JSON null is no value.
                        if (value != null && value != JSONObject.NULL) {
                            val str = value.toString()
                            if (str.isNotBlank()) add(formatKey(key) to str)
                        }
                    }
                }
            }
            // A missing or unparseable created_at falls back to the current time.
            val timestampMs = try {
                sdf.parse(notif.optString("created_at"))?.time ?: System.currentTimeMillis()
            } catch (_: Exception) { System.currentTimeMillis() }
            // A missing is_read counts as read, and a missing group becomes ALERTS.
            items += AppNotification(
                id = notif.optString("id"),
                bankType = "BML",
                loginUserId = loginId,
                group = notif.optString("group", "ALERTS"),
                title = notif.optString("title"),
                message = notif.optString("message"),
                timestampMs = timestampMs,
                isRead = notif.optBoolean("is_read", true),
                detailFields = details,
            )
        }
        return FetchResult(items, total)
    }

    /**
     * Example: "card_last_four" becomes "Card Last Four".
     */
    private fun formatKey(key: String): String =
        key.replace('_', ' ').split(' ')
            .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
}
