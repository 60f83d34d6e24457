/*
 * Keeps up to ten recently picked contacts, newest first, as an encrypted JSON array in a private
 * SharedPreferences entry. save and remove both reload the list, edit it and rewrite it whole
 * through writeAll.
 */
package sh.sar.basedbank.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RecentsCache {
    private const val PREFS = "recents_cache"
    private const val KEY   = "contact_recents"
    private const val MAX   = 10

    fun load(context: Context): List<RecentPick> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return try {
            // getString throws on a missing required key, so one malformed entry or a failed
            // decrypt empties the whole list.
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                RecentPick(
                    accountNumber = o.getString("accountNumber"),
                    displayName   = o.getString("displayName"),
                    subtitle      = o.getString("subtitle"),
                    colorHex      = o.getString("colorHex"),
                    imageHash     = o.optString("imageHash").ifBlank { null },
                    isProfileImage = o.optBoolean("isProfileImage", false),
                    bank          = o.optString("bank").ifBlank { null },
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    fun save(context: Context, pick: RecentPick) {
        val list = load(context).toMutableList()
        // This moves a repeat pick to the front. For example, if the account sits at index 4 of
        // 10, it is removed (leaving 9), re-added first (back to 10), and nothing is trimmed.
        list.removeAll { it.accountNumber == pick.accountNumber }
        list.add(0, pick)
        // A new account on a full list gives 11 items; clearing subList(10, 11) drops the oldest
        // one.
        if (list.size > MAX) list.subList(MAX, list.size).clear()
        writeAll(context, list)
    }

    fun remove(context: Context, accountNumber: String) {
        writeAll(context, load(context).filter { it.accountNumber != accountNumber })
    }

    fun clear(context: Context) {
        // Clears every key in this preferences file, not only the recents key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun writeAll(context: Context, list: List<RecentPick>) {
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(JSONObject().apply {
                put("accountNumber", p.accountNumber)
                put("displayName",   p.displayName)
                put("subtitle",      p.subtitle)
                put("colorHex",      p.colorHex)
                p.imageHash?.let { put("imageHash", it) }
                put("isProfileImage", p.isProfileImage)
                p.bank?.let { put("bank", it) }
            })
        }
        // apply writes to disk asynchronously, but the in-memory SharedPreferences updates at
        // once, so a load right after still sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, CacheEncryption.encrypt(arr.toString())).apply()
    }
}
