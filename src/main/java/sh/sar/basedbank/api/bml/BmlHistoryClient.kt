/*
 * Fetches Bank of Maldives account, card and pending history over HTTP and maps the JSON responses
 * into BankTransaction lists. Each public fetch sends a bearer request using the session's access
 * token and reads the whole body. A 401 or 419 becomes AuthExpiredException and any 5xx becomes
 * BankServerException; every other status goes on to JSON parsing. A false "success" flag, a
 * missing payload or a parse exception yields an empty result instead of an error. Account entries
 * may take their date from narrative1, and card responses are split into three lists through
 * parseCardArray.
 */
package sh.sar.basedbank.api.bml

import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.api.models.BankTransaction

class BmlHistoryClient {

    /**
     * One client is built per BmlHistoryClient and reused by every fetch it makes.
     */
    private val client: OkHttpClient = newBmlApiClient()

    // Returns (transactions, totalPages)
    fun fetchAccountHistory(
        session: BmlSession,
        accountId: String,
        accountDisplayName: String,
        accountNumber: String,
        page: Int
    ): Pair<List<BankTransaction>, Int> {
        // The page number goes into the URL path, so each call returns a single page along with
        // the server's page count.
        val httpResp = client.newCall(
            Request.Builder()
                .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/account/$accountId/history/$page")
                .header("Authorization", "Bearer ${session.accessToken}")
                .header("User-Agent", BML_USER_AGENT)
                .header("x-app-version", BML_APP_VERSION)
                .build()
        ).execute()
        val code = httpResp.code
        // The body is read before the status is checked, so a null body returns (empty, 0) without
        // raising the auth or server exceptions.
        val bodyStr = httpResp.body?.string() ?: return emptyList<BankTransaction>() to 0
        httpResp.close()
        if (code == 401 || code == 419) throw AuthExpiredException()
        if (code in 500..599) throw BankServerException("BML")
        return try {
            val root = JSONObject(bodyStr)
            if (!root.optBoolean("success")) return emptyList<BankTransaction>() to 0
            val payload = root.optJSONObject("payload") ?: return emptyList<BankTransaction>() to 0
            // A missing totalPages field is reported as 0 pages.
            val totalPages = payload.optInt("totalPages", 0)
            // With no history array the page count is still returned, so callers can keep paging.
            val history = payload.optJSONArray("history") ?: return emptyList<BankTransaction>() to totalPages
            val list = mutableListOf<BankTransaction>()
            for (i in 0 until history.length()) {
                val tx = history.getJSONObject(i)
                // The description is trimmed because the when below matches it exactly.
                val description = tx.optString("description").trim()
                val narrative1 = tx.optString("narrative1")
                // Purchases and transfers prefer the time held in narrative1 and fall back to the
                // bookingDate field when it cannot be parsed. For example, a purchase narrative1
                // of "DD-MM-YYYY 1432 ..." gives a date ending "14:32:00".
                val bookingDate = when (description) {
                    "Purchase" -> parsePurchaseNarrative1(narrative1) ?: tx.optString("bookingDate")
                    "Transfer Debit", "Transfer Credit" -> parseTransferNarrative1(narrative1) ?: tx.optString("bookingDate")
                    else -> tx.optString("bookingDate")
                }
                list.add(BankTransaction(
                    id = tx.optString("id"),
                    date = bookingDate,
                    description = description,
                    amount = tx.optDouble("amount", 0.0),
                    currency = tx.optString("currency"),
                    counterpartyName = tx.optString("narrative2").takeIf { it.isNotBlank() },
                    reference = tx.optString("reference").takeIf { it.isNotBlank() },
                    accountNumber = accountNumber,
                    accountDisplayName = accountDisplayName,
                    source = "BML"
                ))
            }
            list to totalPages
        } catch (_: Exception) {
            emptyList<BankTransaction>() to 0
        }
    }

    fun fetchCardHistory(
        session: BmlSession,
        cardId: String,
        accountDisplayName: String,
        accountNumber: String,
        month: String
    ): BmlCardHistoryResult {
        // The request body is {"card": cardId, "month": month}, and month is sent exactly as the
        // caller gives it.
        val body = JSONObject().put("card", cardId).put("month", month).toString()
            .toRequestBody("application/json".toMediaType())
        val httpResp = client.newCall(
            Request.Builder()
                .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/card/statement")
                .post(body)
                .header("Authorization", "Bearer ${session.accessToken}")
                .header("User-Agent", BML_USER_AGENT)
                .header("x-app-version", BML_APP_VERSION)
                .build()
        ).execute()
        val code = httpResp.code
        // As with account history, a null body returns three empty lists before any status check.
        val bodyStr = httpResp.body?.string() ?: return BmlCardHistoryResult(emptyList(), emptyList(), emptyList())
        httpResp.close()
        if (code == 401 || code == 419) throw AuthExpiredException()
        if (code in 500..599) throw BankServerException("BML")
        return try {
            val root = JSONObject(bodyStr)
            if (!root.optBoolean("success")) return BmlCardHistoryResult(emptyList(), emptyList(), emptyList())
            val payload = root.optJSONObject("payload") ?: return BmlCardHistoryResult(emptyList(), emptyList(), emptyList())
            // Each section is optional; a missing wrapper object or array gives null, which
            // parseCardArray turns into an empty list.
            val auth = payload.optJSONObject("outstanding")?.optJSONArray("CardOutStdAuthDetails")
            val unbilled = payload.optJSONObject("unbilled")?.optJSONArray("CardUnbillTxnDetails")
            val stmt = payload.optJSONArray("cardstatement")
            // The three id prefixes keep ids from colliding when the lists are merged.
            BmlCardHistoryResult(
                statement = parseCardArray(stmt, "stmt", accountNumber, accountDisplayName),
                outstanding = parseCardArray(auth, "auth", accountNumber, accountDisplayName),
                unbilled = parseCardArray(unbilled, "unbilled", accountNumber, accountDisplayName)
            )
        } catch (_: Exception) {
            BmlCardHistoryResult(emptyList(), emptyList(), emptyList())
        }
    }

    /**
     * Maps card entries to BankTransaction with source "BML_CARD". The id is the prefix plus the
     * approval code, or plus the index when the code is blank, so an "auth" entry at index 3 with
     * no code becomes "auth_3". Currency falls back to "MVR" when BillingCcy is absent, and
     * getJSONObject throws on a non-object entry, which fetchCardHistory catches.
     */
    private fun parseCardArray(
        arr: JSONArray?,
        idPrefix: String,
        accountNumber: String,
        accountDisplayName: String
    ): List<BankTransaction> {
        if (arr == null) return emptyList()
        val list = mutableListOf<BankTransaction>()
        for (i in 0 until arr.length()) {
            val tx = arr.getJSONObject(i)
            val tranApprCode = tx.optString("TranApprCode")
            // Two entries with the same approval code in one list get the same id.
            val id = "${idPrefix}_${if (tranApprCode.isNotBlank()) tranApprCode else i.toString()}"
            list.add(BankTransaction(
                id = id,
                date = tx.optString("DateTime"),
                description = tx.optString("TranDesc").trim(),
                amount = tx.optDouble("BillingAmount", 0.0),
                currency = tx.optString("BillingCcy", "MVR"),
                counterpartyName = null,
                reference = tranApprCode.takeIf { it.isNotBlank() },
                accountNumber = accountNumber,
                accountDisplayName = accountDisplayName,
                source = "BML_CARD"
            ))
        }
        return list
    }

    /**
     * Lists the amounts the bank currently holds on the account as pending debits. The description
     * is always "Pending", the currency is always "MVR" and the reference is always null.
     */
    fun fetchPendingHistory(
        session: BmlSession,
        accountId: String,
        accountDisplayName: String,
        accountNumber: String
    ): List<BankTransaction> {
        val httpResp = client.newCall(
            Request.Builder()
                .url("https://www.bankofmaldives.com.mv/internetbanking/api/mobile/history/pending/$accountId")
                .header("Authorization", "Bearer ${session.accessToken}")
                .header("User-Agent", BML_USER_AGENT)
                .header("x-app-version", BML_APP_VERSION)
                .build()
        ).execute()
        val code = httpResp.code
        val bodyStr = httpResp.body?.string() ?: return emptyList()
        httpResp.close()
        if (code == 401 || code == 419) throw AuthExpiredException()
        if (code in 500..599) throw BankServerException("BML")
        return try {
            val root = JSONObject(bodyStr)
            if (!root.optBoolean("success")) return emptyList()
            // Here the payload is a JSON array, not an object as in the other endpoints.
            val payload = root.optJSONArray("payload") ?: return emptyList()
            val list = mutableListOf<BankTransaction>()
            for (i in 0 until payload.length()) {
                val tx = payload.getJSONObject(i)
                val lockedAmount = tx.optDouble("LockedAmount", 0.0)
                list.add(BankTransaction(
                    id = tx.optString("LockedID"),
                    date = tx.optString("FromDate"),
                    description = "Pending",
                    amount = -lockedAmount,
                    currency = "MVR",
                    counterpartyName = tx.optString("Description").trim().takeIf { it.isNotBlank() },
                    reference = null,
                    accountNumber = accountNumber,
                    accountDisplayName = accountDisplayName,
                    source = "BML"
                ))
            }
            list
        } catch (_: Exception) {
            emptyList()
        }
    }

    // "Purchase" narrative1 starts with "dd-MM-yyyy HHmm"
    private fun parsePurchaseNarrative1(narrative1: String): String? {
        return try {
            val parts = narrative1.split(" ")
            if (parts.size < 2) return null
            val dateStr = parts[0]
            // Only the first four characters of the second token are used as the time; further
            // tokens are ignored.
            val timeCompact = parts[1].take(4)
            // Turns "1432" into "14:32:00", so "DD-MM-YYYY 1432" is parsed as that date at
            // 14:32:00 and returned as "yyyy-MM-dd HH:mm:ss". A token shorter than four characters
            // gives a malformed time, the parse fails and null is returned.
            val input = "$dateStr ${timeCompact.take(2)}:${timeCompact.drop(2)}:00"
            val date = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).parse(input) ?: return null
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)
        } catch (_: Exception) { null }
    }

    // "Transfer Debit"/"Transfer Credit" narrative1 format: "dd-MM-yyyy HH-mm-ss"
    private fun parseTransferNarrative1(narrative1: String): String? {
        return try {
            // DateFormat.parse(String) starts at the beginning and ignores trailing text, so
            // anything after the seconds is dropped. A string that does not start with this
            // pattern returns null through the catch.
            val date = SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.US).parse(narrative1) ?: return null
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)
        } catch (_: Exception) { null }
    }
}
