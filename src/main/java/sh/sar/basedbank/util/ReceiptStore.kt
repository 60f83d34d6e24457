/*
 * Keeps a history of transfer receipts as one encrypted JSON array in the app's private files
 * directory. save loads the whole list, puts the new receipt at the front with the current time
 * and rewrites the file, so entries stay newest first. loadAll and writeAll convert each receipt
 * field by field under fixed JSON keys, so both must change together whenever TransferReceiptData
 * gains or renames a field. Read and write errors are swallowed rather than thrown.
 */
package sh.sar.basedbank.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.ui.home.TransferReceiptData
import java.io.File

object ReceiptStore {

    /**
     * Every method resolves this name against context.filesDir, so they all read and write the
     * same file.
     */
    private const val FILE_NAME = "activities.json"

    /**
     * savedAt holds wall-clock milliseconds from System.currentTimeMillis at save time; an entry
     * read without that key gets 0.
     */
    data class Entry(val data: TransferReceiptData, val savedAt: Long)

    /**
     * Reads, modifies and rewrites the whole file: if loadAll fails and returns an empty list, the
     * file is rewritten holding only this receipt.
     */
    fun save(context: Context, receipt: TransferReceiptData) {
        val entries = loadAll(context).toMutableList()
        entries.add(0, Entry(receipt, System.currentTimeMillis()))
        writeAll(context, entries)
    }

    fun loadAll(context: Context): List<Entry> {
        val file = File(context.filesDir, FILE_NAME)
        // A missing file, whether never written or deleted by clearAll, means an empty history.
        if (!file.exists()) return emptyList()
        return try {
            // Any exception from decryption or JSON parsing, including one bad element, turns the
            // whole result into an empty list.
            val arr = JSONArray(CacheEncryption.decrypt(file.readText()))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // optString turns missing keys into empty strings, except bank, which falls back
                // to "MIB". A blank profile image hash becomes null again, mirroring how writeAll
                // stores null as an empty string.
                Entry(
                    TransferReceiptData(
                        bank                   = o.optString("bank", "MIB"),
                        amount                 = o.optString("amount"),
                        currency               = o.optString("currency"),
                        fromLabel              = o.optString("fromLabel"),
                        fromColorHex           = o.optString("fromColorHex"),
                        fromProfileImageHash   = o.optString("fromProfileImageHash").ifBlank { null },
                        toLabel                = o.optString("toLabel"),
                        toAccount              = o.optString("toAccount"),
                        toBank                 = o.optString("toBank"),
                        remarks                = o.optString("remarks"),
                        mibReferenceNo         = o.optString("mibReferenceNo"),
                        mibTransactionDate     = o.optString("mibTransactionDate"),
                        mibFromProfileName     = o.optString("mibFromProfileName"),
                        mibTransactionType     = o.optString("mibTransactionType"),
                        bmlFromName            = o.optString("bmlFromName"),
                        bmlReference           = o.optString("bmlReference"),
                        bmlTimestamp           = o.optString("bmlTimestamp"),
                        bmlMessage             = o.optString("bmlMessage"),
                        mfaisaTransactionType  = o.optString("mfaisaTransactionType"),
                        mfaisaFromName         = o.optString("mfaisaFromName"),
                        mfaisaFromMsisdn       = o.optString("mfaisaFromMsisdn"),
                        mfaisaToMsisdn         = o.optString("mfaisaToMsisdn"),
                        mfaisaTimestamp        = o.optLong("mfaisaTimestamp", 0L),
                    ),
                    o.optLong("savedAt", 0L)
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    fun clearAll(context: Context) {
        File(context.filesDir, FILE_NAME).delete()
    }

    private fun writeAll(context: Context, entries: List<Entry>) {
        try {
            val arr = JSONArray()
            // Destructures each Entry into its receipt and its savedAt time through the data class
            // component functions.
            entries.forEach { (d, t) ->
                arr.put(JSONObject().apply {
                    put("bank", d.bank)
                    put("amount", d.amount)
                    put("currency", d.currency)
                    put("fromLabel", d.fromLabel)
                    put("fromColorHex", d.fromColorHex)
                    // Null is written as an empty string; in loadAll, ifBlank turns it back into
                    // null.
                    put("fromProfileImageHash", d.fromProfileImageHash ?: "")
                    put("toLabel", d.toLabel)
                    put("toAccount", d.toAccount)
                    put("toBank", d.toBank)
                    put("remarks", d.remarks)
                    put("mibReferenceNo", d.mibReferenceNo)
                    put("mibTransactionDate", d.mibTransactionDate)
                    put("mibFromProfileName", d.mibFromProfileName)
                    put("mibTransactionType", d.mibTransactionType)
                    put("bmlFromName", d.bmlFromName)
                    put("bmlReference", d.bmlReference)
                    put("bmlTimestamp", d.bmlTimestamp)
                    put("bmlMessage", d.bmlMessage)
                    put("mfaisaTransactionType", d.mfaisaTransactionType)
                    put("mfaisaFromName", d.mfaisaFromName)
                    put("mfaisaFromMsisdn", d.mfaisaFromMsisdn)
                    put("mfaisaToMsisdn", d.mfaisaToMsisdn)
                    put("mfaisaTimestamp", d.mfaisaTimestamp)
                    put("savedAt", t)
                })
            }
            // Replaces the file in full on every write. An exception here is silently ignored, so
            // callers get no signal that the save failed.
            File(context.filesDir, FILE_NAME).writeText(CacheEncryption.encrypt(arr.toString()))
        } catch (_: Exception) {}
    }
}
