/*
 * Persists per-key transaction lists as encrypted JSON files in the app cache directory. save
 * serializes each BankTransaction into a JSON array, encrypts it with CacheEncryption and writes
 * tx_<key>.json; load reverses these steps. clearAll removes every such file regardless of key.
 */
package sh.sar.basedbank.api.mib

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankTransaction
import sh.sar.basedbank.util.CacheEncryption

object TransactionCache {

    fun save(context: Context, key: String, transactions: List<BankTransaction>) {
        try {
            val array = JSONArray()
            for (tx in transactions) {
                array.put(JSONObject().apply {
                    put("id", tx.id); put("date", tx.date); put("description", tx.description)
                    put("amount", tx.amount); put("currency", tx.currency)
                    // Null counterparty and reference are stored as "", and load turns blank
                    // values back into null, so a whitespace-only original also returns as null.
                    put("counterpartyName", tx.counterpartyName ?: "")
                    put("reference", tx.reference ?: "")
                    put("accountNumber", tx.accountNumber); put("accountDisplayName", tx.accountDisplayName)
                    put("source", tx.source)
                    // A null iconUrl is omitted; load then reads "" and restores null.
                    if (tx.iconUrl != null) put("iconUrl", tx.iconUrl)
                })
            }
            File(context.cacheDir, "tx_$key.json").writeText(CacheEncryption.encrypt(array.toString()))
        } catch (_: Exception) {}
    }

    fun load(context: Context, key: String): List<BankTransaction> {
        return try {
            // A missing file, failed decryption or malformed JSON yields an empty list, so one bad
            // entry discards the whole list.
            val json = CacheEncryption.decrypt(File(context.cacheDir, "tx_$key.json").readText())
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                BankTransaction(
                    id = obj.optString("id"),
                    date = obj.optString("date"),
                    description = obj.optString("description"),
                    amount = obj.optDouble("amount", 0.0),
                    currency = obj.optString("currency"),
                    counterpartyName = obj.optString("counterpartyName").ifBlank { null },
                    reference = obj.optString("reference").ifBlank { null },
                    accountNumber = obj.optString("accountNumber"),
                    accountDisplayName = obj.optString("accountDisplayName"),
                    source = obj.optString("source"),
                    iconUrl = obj.optString("iconUrl").ifBlank { null }
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    fun clearAll(context: Context) {
        // A null listing, such as an unreadable directory, deletes nothing.
        context.cacheDir.listFiles { f -> f.name.startsWith("tx_") && f.name.endsWith(".json") }
            ?.forEach { it.delete() }
    }
}
