/*
 * Fetches the signed-in user's financing deals by requesting the bank's webview financing page
 * with session cookies, then scrapes each card's data attributes into MibFinanceDeal objects.
 * fetchFinancing builds the cookie and webview-style headers, runs a synchronous OkHttp call and
 * passes the HTML body to parseFinancingHtml. A non-success status or missing body yields an empty
 * list, while network failures throw. Because execute blocks, fetchFinancing must be called off
 * Android's main thread.
 */
package sh.sar.basedbank.api.mib

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Parses the financing data from the webview URL.
 * The financing data comes as data-* attributes on each
 * finance-card-holder element of the page.
 */
class MibFinancingClient {
    private val BASE_WV_URL = "https://faisamobilex-wv.mib.com.mv"

    /**
     * Each instance has its own client, with 30-second connect and read timeouts. A timeout makes
     * execute throw instead of returning an empty list.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun fetchFinancing(session: MibSession): List<MibFinanceDeal> {
        // The session's xxid is sent under both the xxid and IBSID cookie names.
        val cookieHeader = "mbmodel=IOS-1.0; " +
                "xxid=${session.xxid}; " +
                "IBSID=${session.xxid}; " +
                "mbnonce=${session.nonceGenerator}; " +
                "time-tracker=597"

        // The Android release in the User-Agent is read from the device at run time.
        val request = Request.Builder()
            .url("$BASE_WV_URL/financing?dashurl=1")
            .header("Cookie", cookieHeader)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; wv) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Version/4.0 Chrome/129.0.6668.70 Mobile Safari/537.36"
            )
            .header("X-Requested-With", "mv.com.mib.faisamobilex")
            .get()
            .build()

        // use closes the response on every path, including the early returns.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val html = response.body?.string() ?: return emptyList()
            return parseFinancingHtml(html)
        }
    }

    private fun parseFinancingHtml(html: String): List<MibFinanceDeal> {
        // [^>]+ stops at the first '>', so only attributes inside the card's own opening tag are
        // read.
        val cardPattern = Regex("""finance-card-holder[^>]+>""")
        // Only double-quoted values match. For example, data-dealNo="123" yields the pair dealNo
        // to 123, and keys are case-sensitive.
        val attrPattern = Regex("""data-(\w+)\s*=\s*"([^"]*)"""")

        return cardPattern.findAll(html).mapNotNull { cardMatch ->
            val card = cardMatch.value
            // associate keeps the last value if a name repeats within one tag.
            val attrs = attrPattern.findAll(card).associate {
                it.groupValues[1] to it.groupValues[2]
            }
            // Cards without a dealNo are skipped rather than turned into deals.
            val dealNo = attrs["dealNo"] ?: return@mapNotNull null
            MibFinanceDeal(
                dealNo             = dealNo,
                productDesc        = attrs["productDesc"] ?: "",
                dealStatus         = attrs["dealStatus"] ?: "",
                statusDesc         = attrs["statusDesc"] ?: "",
                dealAmount         = attrs["dealAmount"]?.toDoubleOrNull() ?: 0.0,
                paidAmount         = attrs["paidAmount"]?.toDoubleOrNull() ?: 0.0,
                outstandingAmount  = attrs["outstandingAmount"]?.toDoubleOrNull() ?: 0.0,
                dealDate           = attrs["dealDate"] ?: "",
                overdueAmount      = attrs["overdueAmount"]?.toDoubleOrNull() ?: 0.0,
                installmentAmount  = attrs["installmentAmount"]?.toDoubleOrNull() ?: 0.0,
                noOfInstallments   = attrs["noOfInstallments"]?.toIntOrNull() ?: 0,
                lastPaidDate       = attrs["lastPaidDate"] ?: "",
                lastPayAmount      = attrs["lastPayAmount"]?.toDoubleOrNull() ?: 0.0,
                currency           = attrs["curCodeDesc"] ?: "MVR"
            )
        }.toList()
    }

    companion object {
        /** Estimated remaining months: outstanding amount divided by installment amount, rounded up. */
        fun remainingMonths(deal: MibFinanceDeal): Int {
            // A zero or negative installment returns 0 rather than dividing by it.
            if (deal.installmentAmount <= 0.0) return 0
            // For example, outstanding 1000.0 with installment 300.0 gives 3.33, which rounds up
            // to 4.
            return Math.ceil(deal.outstandingAmount / deal.installmentAmount).toInt()
        }
    }
}
