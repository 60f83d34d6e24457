package sh.sar.basedbank.api.fahipay

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.api.models.BankTransaction

class FahipayHistoryClient {

    private val BASE_URL = "https://fahipay.mv"
    private val UA = "okhttp/4.12.0"
    private val PAGE_SIZE = 15

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Fetches one page of transaction history.
     *
     * @param session            Current session.
     * @param accountDisplayName Friendly account name attached to each transaction.
     * @param accountNumber      Wallet account number attached to each transaction.
     * @param start              Pagination offset (0, 15, 30, …).
     * @return Pair of (transactions for this page, total count from server).
     *         Returns (emptyList, 0) if the response is empty or can't be parsed.
     * @throws BankServerException on 5xx
     */
    fun fetchHistory(
        session: FahipaySession,
        accountDisplayName: String,
        accountNumber: String,
        start: Int
    ): Pair<List<BankTransaction>, Int> {
        val resp = client.newCall(
            Request.Builder()
                .url("$BASE_URL/actions/activity/?s=$start&l=$PAGE_SIZE&lang=en")
                .header("authid", session.authId)
                .header("Cookie", "__Secure-sess=${session.sessionCookie}")
                .header("content-type", "multipart/form-data")
                .header("User-Agent", UA)
                .build()
        ).execute()
        val code = resp.code
        // An absent body returns (empty, 0) before the status check, so a 5xx without a body is
        // not raised.
        val body = resp.body?.string() ?: return emptyList<BankTransaction>() to 0
        resp.close()
        if (code in 500..599) throw BankServerException("Fahipay")

        return try {
            val root = JSONObject(body)
            val total = root.optInt("total", 0)
            // Without an entries array the server total is still returned, which lets callers keep
            // paging logic consistent.
            val arr = root.optJSONArray("entries") ?: return emptyList<BankTransaction>() to total

            val transactions = mutableListOf<BankTransaction>()
            for (i in 0 until arr.length()) {
                // A single malformed entry makes the catch discard the whole page and report a
                // total of 0.
                val e = arr.getJSONObject(i)
                transactions.add(
                    BankTransaction(
                        e.optString("transaction"),
                        e.optString("date"),
                        e.optString("name").trim(),
                        e.optDouble("amount", 0.0),
                        "MVR",
                        e.optString("details").ifBlank { null },
                        e.optString("transaction").ifBlank { null },
                        accountNumber,
                        accountDisplayName,
                        "FAHIPAY",
                        e.optString("icon").ifBlank { null }
                    )
                )
            }
            transactions to total
        } catch (_: Exception) { emptyList<BankTransaction>() to 0 }
    }
}
