/*
 * Keeps two kinds of financing records across app restarts: a list of MIB finance deals and a map
 * of BML loan details keyed by an id. Each save method flattens its records into a JSON array,
 * passes the text through CacheEncryption.encrypt, and stores it under its own key in one private
 * SharedPreferences file. The matching load method reads that string, decrypts it and rebuilds the
 * records. Any missing entry or unreadable data gives an empty result instead of an error. Both
 * kinds share one preferences file, so clear removes both at once.
 */
package sh.sar.basedbank.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.api.bml.BmlLoanDetail
import sh.sar.basedbank.api.mib.MibFinanceDeal

object FinancingCache {

    /**
     * One preferences file holds both the MIB key and the BML key, which is why clear wipes both
     * caches together.
     */
    private const val PREFS     = "financing_cache"
    private const val KEY_MIB     = "mib_financing"
    private const val KEY_BML_LOANS = "bml_loans"

    /**
     * Each call replaces the whole stored deal list rather than merging with it, so passing an
     * empty list stores "[]". apply() updates the in-memory preferences at once and writes to disk
     * in the background.
     */
    fun save(context: Context, deals: List<MibFinanceDeal>) {
        val arr = JSONArray()
        deals.forEach { d ->
            arr.put(JSONObject().apply {
                put("dealNo",             d.dealNo)
                put("productDesc",        d.productDesc)
                put("dealStatus",         d.dealStatus)
                put("statusDesc",         d.statusDesc)
                put("dealAmount",         d.dealAmount)
                put("paidAmount",         d.paidAmount)
                put("outstandingAmount",  d.outstandingAmount)
                put("dealDate",           d.dealDate)
                put("overdueAmount",      d.overdueAmount)
                put("installmentAmount",  d.installmentAmount)
                put("noOfInstallments",   d.noOfInstallments)
                put("lastPaidDate",       d.lastPaidDate)
                put("lastPayAmount",      d.lastPayAmount)
                put("currency",           d.currency)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_MIB, CacheEncryption.encrypt(arr.toString())).apply()
    }

    /**
     * A JSONArray has no keys, so each map key is written into its own object as "internalId" and
     * read back from there. The array order follows the order in which the given map iterates.
     */
    fun saveBmlLoans(context: Context, loans: Map<String, BmlLoanDetail>) {
        val arr = JSONArray()
        loans.forEach { (key, d) ->
            arr.put(JSONObject().apply {
                put("internalId",       key)
                put("loanAmount",       d.loanAmount)
                put("outstandingAmt",   d.outstandingAmt)
                put("repayAmount",      d.repayAmount)
                put("intRate",          d.intRate)
                put("loanStatus",       d.loanStatus)
                put("startDate",        d.startDate)
                put("endDate",          d.endDate)
                put("noOfRepayOverdue", d.noOfRepayOverdue)
                put("overdueAmount",    d.overdueAmount)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_BML_LOANS, CacheEncryption.encrypt(arr.toString())).apply()
    }

    /**
     * Decryption or parse failures, including one bad element, are caught together, so the result
     * is an empty map rather than a partial one.
     */
    fun loadBmlLoans(context: Context): Map<String, BmlLoanDetail> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BML_LOANS, null) ?: return emptyMap()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            val result = mutableMapOf<String, BmlLoanDetail>()
            for (i in 0 until arr.length()) {
                val o   = arr.getJSONObject(i)
                val key = o.optString("internalId")
                // Entries with a missing or blank id are dropped because they cannot be keyed. If
                // two entries share an id, the later one overwrites the earlier one.
                if (key.isBlank()) continue
                result[key] = BmlLoanDetail(
                    loanAmount       = o.optDouble("loanAmount",       0.0),
                    outstandingAmt   = o.optDouble("outstandingAmt",   0.0),
                    repayAmount      = o.optDouble("repayAmount",      0.0),
                    intRate          = o.optDouble("intRate",          0.0),
                    loanStatus       = o.optString("loanStatus"),
                    startDate        = o.optString("startDate"),
                    endDate          = o.optString("endDate"),
                    noOfRepayOverdue = o.optInt("noOfRepayOverdue",    0),
                    overdueAmount    = o.optDouble("overdueAmount",    0.0)
                )
            }
            result
        } catch (_: Exception) { emptyMap() }
    }

    /**
     * Removes every key in the shared file, not only the MIB and BML keys written here.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * An absent key gives an empty list. Any exception from decrypting or parsing also gives an
     * empty list, so callers cannot tell an empty cache from a corrupt one.
     */
    fun load(context: Context): List<MibFinanceDeal> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MIB, null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing fields fall back to defaults instead of failing. Text fields become "",
                // numbers become 0.0 or 0, and a missing currency becomes "MVR". For example, an
                // entry stored without "paidAmount" loads with paidAmount 0.0.
                MibFinanceDeal(
                    dealNo            = o.optString("dealNo"),
                    productDesc       = o.optString("productDesc"),
                    dealStatus        = o.optString("dealStatus"),
                    statusDesc        = o.optString("statusDesc"),
                    dealAmount        = o.optDouble("dealAmount",        0.0),
                    paidAmount        = o.optDouble("paidAmount",        0.0),
                    outstandingAmount = o.optDouble("outstandingAmount", 0.0),
                    dealDate          = o.optString("dealDate"),
                    overdueAmount     = o.optDouble("overdueAmount",     0.0),
                    installmentAmount = o.optDouble("installmentAmount", 0.0),
                    noOfInstallments  = o.optInt("noOfInstallments",     0),
                    lastPaidDate      = o.optString("lastPaidDate"),
                    lastPayAmount     = o.optDouble("lastPayAmount",     0.0),
                    currency          = o.optString("currency", "MVR")
                )
            }
        } catch (_: Exception) { emptyList() }
    }
}
