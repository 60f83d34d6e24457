/*
 * Keeps per-user BML foreign spending limits across app restarts in a private SharedPreferences
 * file. save turns each user entry into an object holding a userName and a nested array of limit
 * objects. It passes the whole JSON text through CacheEncryption.encrypt and replaces the stored
 * value. load reverses these steps and returns an empty list when nothing is stored or anything
 * fails to decrypt or parse. clear empties the file.
 */
package sh.sar.basedbank.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.api.bml.BmlForeignLimit
import sh.sar.basedbank.ui.home.HomeViewModel

object ForeignLimitsCache {

    /**
     * This file is separate from the financing cache, so clearing one cache leaves the other
     * untouched.
     */
    private const val PREFS = "foreign_limits_cache"
    private const val KEY   = "bml_foreign_limits"

    /**
     * The output has two levels, an outer array of users where each user holds its own array of
     * limits. Each call overwrites the stored value with the given list.
     */
    fun save(context: Context, entries: List<HomeViewModel.BmlLimitsData>) {
        val arr = JSONArray()
        entries.forEach { data ->
            val limitsArr = JSONArray()
            data.limits.forEach { l ->
                limitsArr.put(JSONObject().apply {
                    put("type",              l.type)
                    put("used",              l.used)
                    put("totalLimit",        l.totalLimit)
                    put("generalCap",        l.generalCap)
                    put("generalRemaining",  l.generalRemaining)
                    put("medicalRemaining",  l.medicalRemaining)
                    put("isAtmEnabled",      l.isAtmEnabled)
                    put("isPosEnabled",      l.isPosEnabled)
                    put("atmRemaining",      l.atmRemaining)
                    put("atmLimit",          l.atmLimit)
                    put("ecomRemaining",     l.ecomRemaining)
                    put("ecomLimit",         l.ecomLimit)
                    put("posRemaining",      l.posRemaining)
                    put("posLimit",          l.posLimit)
                })
            }
            // The user object is added only after all of its limits are in limitsArr, so each user
            // carries its complete limit list.
            arr.put(JSONObject().apply {
                put("userName", data.userName)
                put("limits",   limitsArr)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, CacheEncryption.encrypt(arr.toString())).apply()
    }

    /**
     * Drops every key in this preferences file.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * One malformed user or limit element makes getJSONObject throw. The catch then discards every
     * user, not just the bad one.
     */
    fun load(context: Context): List<HomeViewModel.BmlLimitsData> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A user object without a "limits" array loads with an empty limit list instead of
                // failing.
                val limitsArr = o.optJSONArray("limits") ?: JSONArray()
                val limits = (0 until limitsArr.length()).map { j ->
                    val l = limitsArr.getJSONObject(j)
                    // Absent fields get defaults: type becomes "Debit", both enable flags become
                    // false, and every amount becomes 0.0. For example, a limit stored with only
                    // "used": 50 loads as a Debit limit with used 50.0 and all other amounts 0.0.
                    BmlForeignLimit(
                        type             = l.optString("type", "Debit"),
                        used             = l.optDouble("used",             0.0),
                        totalLimit       = l.optDouble("totalLimit",       0.0),
                        generalCap       = l.optDouble("generalCap",       0.0),
                        generalRemaining = l.optDouble("generalRemaining", 0.0),
                        medicalRemaining = l.optDouble("medicalRemaining", 0.0),
                        isAtmEnabled     = l.optBoolean("isAtmEnabled",    false),
                        isPosEnabled     = l.optBoolean("isPosEnabled",    false),
                        atmRemaining     = l.optDouble("atmRemaining",     0.0),
                        atmLimit         = l.optDouble("atmLimit",         0.0),
                        ecomRemaining    = l.optDouble("ecomRemaining",    0.0),
                        ecomLimit        = l.optDouble("ecomLimit",        0.0),
                        posRemaining     = l.optDouble("posRemaining",     0.0),
                        posLimit         = l.optDouble("posLimit",         0.0)
                    )
                }
                // A missing userName becomes "", so such entries still load but have no name.
                HomeViewModel.BmlLimitsData(o.optString("userName"), limits)
            }
        } catch (_: Exception) { emptyList() }
    }
}
