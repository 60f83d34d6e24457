package sh.sar.basedbank.api.bml

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Unauthenticated lookup of a BML merchant/dynamic-QR transaction, used to pull the
 * `vendorQrCode` payload.
 */
class BmlMerchantTxnClient {

    private val client = newBmlApiClient()

    /** Returns the vendor QR payload, polling the transaction a few times if it is not there yet. */
    fun fetchQrPayload(transactionId: String): String {
        // First call sends an activeBrowserId; the same body is reused for the retries below.
        val browserBody = JSONObject().put("activeBrowserId", "${transactionId}_${System.currentTimeMillis()}")
        val prepared = patch(transactionId, browserBody)
        // The first PATCH can already carry the QR; then the provider request is skipped.
        prepared.vendorQrCode()?.let { return it }

        // Ask for the QR with provider=bml_mpos.
        var txn = patch(transactionId, JSONObject().put("provider", PROVIDER_BML))
        // The QR is checked before each sleep, so this loop makes at most three more PATCH calls
        // and sleeps up to three seconds; the line after it checks the last response once more.
        repeat(3) {
            txn.vendorQrCode()?.let { return@fetchQrPayload it }
            Thread.sleep(1000)
            txn = patch(transactionId, browserBody)
        }
        return txn.vendorQrCode() ?: throw Exception("Transaction has no QR")
    }

    private fun patch(transactionId: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("$API_BASE/transactions/$transactionId")
            .patch(body.toString().toRequestBody("application/json".toMediaType()))
            .header("Accept", "*/*")
            .header("Origin", PAGE_ORIGIN)
            .header("Referer", "$PAGE_ORIGIN/")
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // A success status whose body is not a JSON object (for example an HTML page) is
            // treated as a failure too, so JSONObject never sees non-JSON text.
            if (!resp.isSuccessful || !text.trimStart().startsWith("{")) {
                throw Exception("Transaction lookup failed (HTTP ${resp.code})")
            }
            return JSONObject(text)
        }
    }

    private fun JSONObject.vendorQrCode(): String? {
        // A JSON null would come back from optString as the text "null", so it is ruled out first;
        // blank strings also count as absent.
        if (isNull("vendorQrCode")) return null
        return optString("vendorQrCode").takeIf { it.isNotBlank() }
    }

    companion object {
        private const val API_BASE = "https://api.merchants.bankofmaldives.com.mv"
        private const val PAGE_ORIGIN = "https://transaction.merchants.bankofmaldives.com.mv"
        private const val PROVIDER_BML = "bml_mpos"

        private val TXN_URL = Regex(
            """^https?://transaction\.merchants\.bankofmaldives\.com\.mv/([0-9a-fA-F]{24})(?:[/?#].*)?$"""
        )
        private val TXN_ID = Regex("""^[0-9a-fA-F]{24}$""")

        /** Accepts either the bare 24-hex transaction id or the payment URL. */
        fun parseTransactionId(input: String): String? {
            val s = input.trim()
            // Both forms are lowercased so the same transaction gives the same id. A URL matches
            // only on that host with exactly 24 hex characters, followed by nothing or by a path,
            // query or fragment.
            if (TXN_ID.matches(s)) return s.lowercase()
            return TXN_URL.find(s)?.groupValues?.get(1)?.lowercase()
        }
    }
}
