package sh.sar.basedbank.api.mib

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the MIB personal profile page and parses it into a [MibPersonalProfile].
 */
class MibProfileClient {

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Calls GET /personalProfile with a valid [session] cookie, parses the HTML response,
     * and returns a [MibPersonalProfile]. Returns null on network error or parse failure.
     */
    fun fetchPersonalProfile(session: MibSession): MibPersonalProfile? {
        // IBSID repeats xxid, so both cookies carry the same session id.
        val cookie = "mbmodel=IOS-1.0; xxid=${session.xxid}; IBSID=${session.xxid}; mbnonce=${session.nonceGenerator}; time-tracker=597"
        val request = Request.Builder()
            .url("https://faisamobilex-wv.mib.com.mv/personalProfile")
            .get()
            .header("Cookie", cookie)
            .build()
        return try {
            val response = client.newCall(request).execute()
            val html = response.body?.string() ?: return null
            response.close()
            // The name heading is mandatory. Without it the whole profile becomes null, while the
            // other fields fall back to empty strings.
            MibPersonalProfile(
                Regex("""<h5 class="mb-1 text-dark fw-semibold">\s*([^<]+)\s*</h5>""")
                    .find(html)?.groupValues?.get(1)?.trim() ?: return null,
                scrape(html, "Username:"),
                scrape(html, "Email:"),
                scrape(html, "Mobile no:"),
                scrape(html, "Enrolled:")
            )
        } catch (_: Exception) {
            // Timeouts, I/O failures and regex errors all collapse into null here.
            null
        }
    }

    /**
     * The label is inserted into the pattern unescaped, so it must hold no regex metacharacters.
     * The lazy .*? takes the first span after the label, across lines.
     */
    private fun scrape(html: String, label: String): String =
        Regex("""<span[^>]*>\s*<b[^>]*>\s*$label\s*</b[^>]*>.*?<span[^>]*>([^<]+)</span>""",
              setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .find(html)?.groupValues?.get(1)?.trim() ?: ""
}
