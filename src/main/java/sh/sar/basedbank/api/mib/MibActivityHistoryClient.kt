package sh.sar.basedbank.api.mib

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import sh.sar.basedbank.ui.home.AppNotification

/**
 * Base URL for the WebView endpoints; request paths are appended directly after it.
 */
internal const val MIB_WV_URL = "https://faisamobilex-wv.mib.com.mv"

/** Activity types skipped when building notifications. */
internal val SKIP_TYPES = setOf("Switch Profile", "Log in")

/**
 * Fetches account activity history from the MIB WebView endpoint,
 * using the session's xxid and nonce as cookies.
 */
class MibActivityHistoryClient {

    /**
     * One shared client for all pages; connect and read each give up after 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Matches dates such as "05 Mar 2024 14:30"; Locale.US keeps English month names regardless of
     * the device locale. SimpleDateFormat is not thread-safe, so concurrent fetches on one
     * instance could garble parses.
     */
    private val sdf = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US)

    data class FetchResult(
        val items: List<AppNotification>,
        val rawCount: Int,    // raw items fetched from API this page (before filtering)
        val totalCount: Int,  // total_count from API response
        val nextStart: Int,   // start pointer for the next page
    )

    /**
     * Fetch one page of activity from the MIB WebView API.
     *
     * - Request body is form-encoded: start, end, includeCount=1.
     * - API returns total_count in the response.
     * - Activity types in SKIP_TYPES are left out.
     */
    fun fetchActivity(
        session: MibSession,
        loginId: String,
        start: Int,
        end: Int,
    ): FetchResult {
        // The xxid value is sent under two cookie names, xxid and IBSID, alongside the nonce.
        val cookie =
            "mbmodel=IOS-1.0; " +
            "xxid=${session.xxid}; " +
            "IBSID=${session.xxid}; " +
            "mbnonce=${session.nonceGenerator}; " +
            "time-tracker=597"

        val formBody = FormBody.Builder()
            .add("start", start.toString())
            .add("end", end.toString())
            .add("includeCount", "1")
            .build()

        val request = Request.Builder()
            .url("$MIB_WV_URL/aProfile/getPagedActivityHistory")
            .header("Cookie", cookie)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; wv) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/129.0.6668.70 Mobile Safari/537.36",
            )
            .header("X-Requested-With", "XMLHttpRequest")
            .post(formBody)
            .build()

        // Any failure (HTTP error, network exception, null body) yields an empty page whose
        // nextStart is still end + 1, so callers never see an exception from this method.
        val responseText = try {
            val resp = client.newCall(request).execute()
            if (!resp.isSuccessful) {
                resp.close()
                // The response is closed before returning on every path so the connection is
                // released.
                return FetchResult(emptyList(), 0, 0, end + 1)
            }
            val body = resp.body?.string()
            resp.close()
            body
        } catch (_: Exception) {
            return FetchResult(emptyList(), 0, 0, end + 1)
        } ?: return FetchResult(emptyList(), 0, 0, end + 1)

        return try {
            val json = JSONObject(responseText)
            val success = json.optBoolean("success", false)
            // A body without success=true is treated like a failed request, with totalCount 0.
            if (!success) return FetchResult(emptyList(), 0, 0, end + 1)

            // Parse total_count from its string form, defaulting to 0
            val totalCount: Int = json.optString("total_count", "0").toIntOrNull() ?: 0

            // A missing data array still reports the parsed totalCount, but rawCount 0 ends
            // paging.
            val data = json.optJSONArray("data") ?: return FetchResult(emptyList(), 0, totalCount, end + 1)
            val rawCount = data.length()

            val notifications = mutableListOf<AppNotification>()

            for (i in 0 until rawCount) {
                val entry = data.getJSONObject(i)

                val activityType = entry.optString("activityType", "")
                if (activityType in SKIP_TYPES) continue

                val pa = entry.optString("pa", "")
                val activity = entry.optString("activity", "")
                val pb = entry.optString("pb", "")
                val dateStr = entry.optString("date", "")

                // Joins the parts with single spaces, skipping blank ones: pa "Ali", activity
                // "changed", pb "PIN" gives "Ali changed PIN".
                val body = buildString {
                    append(pa)
                    if (activity.isNotBlank()) append(" $activity")
                    if (pb.isNotBlank()) append(" $pb")
                }

                // An unparsable or empty date falls back to the current time rather than dropping
                // the entry.
                val ts = try {
                    sdf.parse(dateStr)?.time ?: System.currentTimeMillis()
                } catch (_: Exception) {
                    System.currentTimeMillis()
                }

                val details = buildList {
                    add("Bank" to "MIB")
                    add("Type" to activityType)
                    if (pa.isNotBlank()) add("By" to pa)
                    // Action is added only when both activity and pb are present.
                    if (activity.isNotBlank() && pb.isNotBlank()) add("Action" to "$activity $pb")
                    if (dateStr.isNotBlank()) add("Date" to dateStr)
                }

                notifications.add(
                    AppNotification(
                        id = entry.optString("aid", ""),
                        bankType = "MIB",
                        loginUserId = loginId,
                        group = "ALERTS",
                        title = activityType,
                        message = body,
                        timestampMs = ts,
                        isRead = false,
                        detailFields = details,
                    ),
                )
            }

            FetchResult(
                items = notifications,
                rawCount = rawCount,
                totalCount = totalCount,
                nextStart = end + 1,
            )
        } catch (_: Exception) {
            FetchResult(emptyList(), 0, 0, end + 1)
        }
    }

    /**
     * Fetch paged activity until we have at least [minCount] notifications or no more pages.
     * Uses page size [pageSize] (default 100) and moves the offset forward each page.
     */
    fun fetchUntilEnough(
        session: MibSession,
        loginId: String,
        minCount: Int = 5,
        pageSize: Int = 100,
    ): FetchResult {
        val all = mutableListOf<AppNotification>()
        var totalCount = 0
        // Paging is 1-based and inclusive: with pageSize 100 the first request is 1..100, then
        // 101..200.
        var start = 1

        // The loop may overshoot minCount, since each whole page's items are kept.
        while (all.size < minCount) {
            val end = start + pageSize - 1
            val result = fetchActivity(session, loginId, start, end)
            totalCount = result.totalCount
            all += result.items

            // Stop if no raw items returned on this page (we've reached the last page)
            // or if we've fetched all available records (end >= totalCount).
            // Note: we check rawCount (raw from API), NOT items.size (after SKIP_TYPES filter),
            // because a page can be fully filtered to 0 items but more pages still exist.
            if (result.rawCount == 0 || end >= totalCount) break

            start = result.nextStart
        }

        // Here rawCount holds the filtered item count, unlike a single page, where it counts
        // unfiltered entries.
        return FetchResult(
            items = all,
            rawCount = all.size,  // count of notifications returned (after filter)
            totalCount = totalCount,
            nextStart = start,
        )
    }
}
