/*
 * Requests one page of M-Faisa transaction history and turns it into BankTransaction values.
 * fetchHistory builds a JSON form, escapes it, and signs it with an encrypted timestamp plus an
 * Adler32 checksum of the form and that timestamp. It then posts the form with the session's
 * loginExchangeKey. It maps error arrays to exceptions and sends each record through parse, which
 * uses extractCounterparty. Callers page by incrementing pageNo until hasMore is false.
 */
package sh.sar.basedbank.api.mfaisa

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.zip.Adler32
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.api.models.BankTransaction

/**
 * Fetches transaction history from M-Faisa's fetchSummary endpoint over plain HTTP, signed with
 * the session's `loginExchangeKey`.
 */
class MfaisaHistoryClient {

    private val baseUrl = "https://superapp.ooredoo.mv/api/mfaisaa-bff/mfino/v1.1/web"

    /**
     * A single client with 30-second connect and read timeouts, reused for every page.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val random = SecureRandom()

    /**
     * One page of history. Error responses come back as a JSON array, told apart from the normal
     * object body by a leading `[`.
     */
    fun fetchHistory(
        session: MfaisaSession,
        accountNumber: String,
        accountDisplayName: String,
        pageNo: Int,
        recordSize: Int = 70,
    ): Page {
        // Fails fast with IllegalStateException before any encryption or network work if a needed
        // session field is blank.
        check(
            session.loginExchangeKey.isNotBlank() &&
                session.subscriberId.isNotBlank() &&
                session.msisdn.isNotBlank()
        ) { "M-Faisa session is missing fields required for fetchSummary" }

        // OAEP is randomized, so mdnId (inside formData) and rmId (a separate form field) are
        // different ciphertexts of the same number.
        val mdnId = MfaisaCrypto.encryptMobile(session.msisdn)
        val rmId = MfaisaCrypto.encryptMobile(session.msisdn)

        // key order matters: the checksum below covers this exact string
        val formData = JSONObject()
            .put("actorRole", "RETAIL_SUBSCRIBER")
            .put("actorRoleId", session.subscriberId)
            .put("fromDate", "")
            .put("mdnId", mdnId)
            .put("pageNo", pageNo.toString())
            .put("recordSize", recordSize.toString())
            .put("toDate", "")
            .put("transactionType", "")
            .toString()
        // org.json writes "/" as "\/", and Base64 in mdnId can hold "/" and "=" padding. The
        // escaped string is both sent and checksummed, so the two always agree.
        val escapedFormData = matchGsonHtmlSafe(formData)

        // timestamp encrypted as rndValue; csValue is an Adler32 checksum of formData + timestamp
        val timestamp = System.currentTimeMillis() + ((random.nextInt(5) + 10) xor 14)
        // The timestamp is current time plus a small offset; for example nextInt 0 gives (0+10)
        // xor 14 = 4 ms, and the offsets range from 0 to 5. It is encrypted through encryptPin, so
        // a salt is appended first.
        val rndValue = MfaisaCrypto.encryptPin(timestamp.toString())
        val adler = Adler32()
        adler.update((escapedFormData + timestamp).toByteArray(StandardCharsets.UTF_8))
        // Adler32's value is an unsigned 32-bit number held in a Long, sent in decimal.
        val csValue = adler.value.toString()

        val body = FormBody.Builder()
            .add("role", "RETAIL_SUBSCRIBER")
            .add("channel", "SubscriberApp")
            .add("rndValue", rndValue)
            .add("loginExchangeKey", session.loginExchangeKey)
            .add("formData", escapedFormData)
            .add("mdnId", rmId)
            .add("csValue", csValue)
            .build()

        // execute() blocks the calling thread until the response or a timeout.
        val response = client.newCall(
            Request.Builder()
                .url("$baseUrl/transactionInquiry/fetchSummary")
                .post(body)
                .build()
        ).execute()
        val status = response.code
        // The body is read in full before close, and a missing body throws.
        val raw = response.body?.string() ?: throw Exception("Empty history response")
        response.close()

        // Only 5xx codes are checked by status. Other non-success codes fall through to the body
        // parsing below.
        if (status in 500..599) throw BankServerException("Ooredoo M-Faisa")

        val trimmed = raw.trimStart()
        if (trimmed.startsWith("[")) {
            val err = JSONArray(trimmed).optJSONObject(0)
            val detail = err?.optJSONArray("error")?.optJSONObject(0)
            val attributeValue = detail?.optString("attributeValue")
            val errorCode = detail?.optString("errorCode")
            // A session-expired marker in either field wins over any message, so callers can
            // re-authenticate.
            if (attributeValue == "SESSION_EXPIRED" || errorCode == "SESSION_EXPIRED") {
                throw MfaisaSessionExpiredException()
            }
            // Uses the nested errorMessage when a detail object exists, otherwise the top-level
            // message. A blank result falls back to the generic text.
            val msg = (if (detail != null) detail.optString("errorMessage") else err?.optString("message"))
                ?.ifBlank { null }
                ?: "M-Faisa history failed"
            throw Exception(msg)
        }

        val json = JSONObject(trimmed)
        // A missing list yields an empty page with hasMore false.
        val dtoList = json.optJSONArray("transactionInquiryDTOList") ?: JSONArray()
        val transactions = buildList {
            for (i in 0 until dtoList.length()) {
                val obj = dtoList.getJSONObject(i)
                add(parse(obj, accountNumber, accountDisplayName))
            }
        }
        // A full page means more may follow. With the default 70, exactly 70 records gives true
        // even if the next page turns out empty.
        return Page(transactions, hasMore = dtoList.length() >= recordSize)
    }

    data class Page(val transactions: List<BankTransaction>, val hasMore: Boolean)

    private fun parse(obj: JSONObject, accountNumber: String, accountDisplayName: String): BankTransaction {
        val dateStr = obj.optString("trnDate")
        val type = obj.optString("trnType")
        val status = obj.optString("status")
        val amountObj = obj.optJSONObject("transactionAmount") ?: JSONObject()
        /**
         * A missing amount becomes 0.0, and a missing currency becomes MVR.
         */
        val rawAmount = amountObj.optDouble("amount", 0.0)
        val currency = amountObj.optString("currencyCode", "MVR")
        /**
         * referenceId is preferred and requestId is the fallback. If both are blank, reference
         * becomes null.
         */
        val txnId = obj.optString("referenceId").ifBlank { obj.optString("requestId") }
        var reason = obj.optString("narrationString")
        /**
         * Without a narration, the type becomes readable text, so "SEND_MONEY" becomes "Send
         * money".
         */
        if (reason.isBlank()) {
            val readable = type.replace("_", " ").lowercase()
            reason = readable.replaceFirstChar { it.uppercase() }
        }

        /**
         * Only these types count as credits, and all others are debits. For example, a 25.0 amount
         * of a non-credit type is stored as -25.0.
         */
        val isCredit = type.endsWith("_IN") || type == "CASH_IN" || type == "RECEIVE_MONEY"
        val signed = if (isCredit) rawAmount else -rawAmount
        val counterparty = extractCounterparty(obj)
        /**
         * The suffix is added after any fallback, giving for example "Send money · Failed".
         */
        if (status == "FAILED") reason = "$reason \u00b7 Failed"

        return BankTransaction(
            id = txnId,
            date = dateStr,
            description = reason,
            amount = signed,
            currency = currency,
            counterpartyName = counterparty,
            reference = txnId.ifBlank { null },
            accountNumber = accountNumber,
            accountDisplayName = accountDisplayName,
            source = "MFAISA",
        )
    }

    /**
     * Scans the summary's JSON array item by item. Within an item, Merchant Name comes before
     * Receiver Name, then Sender Name, and the first non-blank one found is returned. Parse errors
     * are swallowed so the sourceMDN fallback still runs.
     */
    private fun extractCounterparty(obj: JSONObject): String? {
        val summary = obj.optString("typeSummaryString").trim()
        if (summary.startsWith("[")) {
            try {
                val arr = JSONArray(summary)
                for (j in 0 until arr.length()) {
                    val item = arr.optJSONObject(j) ?: continue
                    val merchant = item.optString("Merchant Name")
                    if (merchant.isNotBlank()) return merchant
                    val receiver = item.optString("Receiver Name")
                    if (receiver.isNotBlank()) return receiver
                    val sender = item.optString("Sender Name")
                    if (sender.isNotBlank()) return sender
                }
            } catch (e: Exception) {
            }
        }
        val source = obj.optString("sourceMDN")
        // Only a value containing "-" is used, cut at its first dash, so "abc-def" gives "abc".
        if (source.isNotBlank() && source.contains("-")) return source.substringBefore("-")
        return null
    }

    /** Matches Gson's default HTML-safe escaping of the form JSON. */
    private fun matchGsonHtmlSafe(json: String): String =
        json.replace("\\/", "/").replace("=", "\\u003d")
}
