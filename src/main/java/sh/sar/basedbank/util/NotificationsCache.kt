/*
 * Caches per-login notification lists for two banks in one private SharedPreferences file. Each
 * list is written as a JSON array and passed through CacheEncryption before it is stored. BML
 * entries keep their group and read flag as saved. MIB entries drop both: on load they get group
 * ALERTS, and their read state comes from a separate set of read IDs. Loads return an empty list
 * when data is missing or cannot be parsed, and clearAll removes every key.
 */
package sh.sar.basedbank.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.ui.home.AppNotification

object NotificationsCache {

    private const val PREFS = "notifications_cache"
    private fun bmlKey(loginId: String) = "bml_notifs_$loginId"
    private fun mibKey(loginId: String) = "mib_activities_$loginId"
    /**
     * This key has no loginId suffix, so one read-ID set covers MIB entries for every login.
     */
    private const val KEY_MIB_READ_IDS = "mib_read_ids"

    // ── BML ───────────────────────────────────────────────────────────────────

    fun saveBml(ctx: Context, loginId: String, items: List<AppNotification>) {
        val array = JSONArray()
        items.forEach { n ->
            array.put(JSONObject().apply {
                put("id", n.id)
                put("group", n.group)
                put("title", n.title)
                put("message", n.message)
                put("timestampMs", n.timestampMs)
                put("isRead", n.isRead)
                val details = JSONArray()
                // Each detail pair becomes a {k, v} object inside an array. This keeps pair order
                // and allows repeated keys, which a single JSONObject map could not.
                n.detailFields.forEach { (k, v) ->
                    details.put(JSONObject().put("k", k).put("v", v))
                }
                put("detailFields", details)
            })
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(bmlKey(loginId), CacheEncryption.encrypt(array.toString()))
            .apply()
    }

    fun loadBml(ctx: Context, loginId: String): List<AppNotification> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(bmlKey(loginId), null) ?: return emptyList()
        // Any failure, whether in decryption or a missing required field, drops the whole list
        // rather than skipping only the bad entry.
        return try {
            val array = JSONArray(CacheEncryption.decrypt(raw))
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                // optJSONArray lets older entries without detailFields load with an empty list,
                // while the other fields remain required.
                val fields = obj.optJSONArray("detailFields")
                val details = if (fields != null) {
                    (0 until fields.length()).map { j ->
                        val d = fields.getJSONObject(j)
                        d.getString("k") to d.getString("v")
                    }
                } else emptyList()
                // bankType and loginUserId are not stored; they come from this method and from the
                // login whose key was read.
                AppNotification(
                    id = obj.getString("id"),
                    bankType = "BML",
                    loginUserId = loginId,
                    group = obj.getString("group"),
                    title = obj.getString("title"),
                    message = obj.getString("message"),
                    timestampMs = obj.getLong("timestampMs"),
                    isRead = obj.getBoolean("isRead"),
                    detailFields = details
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    // ── MIB ───────────────────────────────────────────────────────────────────

    fun saveMib(ctx: Context, loginId: String, items: List<AppNotification>) {
        val array = JSONArray()
        // Unlike saveBml, this loop writes neither group nor isRead; loadMib supplies both.
        items.forEach { n ->
            array.put(JSONObject().apply {
                put("id", n.id)
                put("title", n.title)
                put("message", n.message)
                put("timestampMs", n.timestampMs)
                val details = JSONArray()
                n.detailFields.forEach { (k, v) ->
                    details.put(JSONObject().put("k", k).put("v", v))
                }
                put("detailFields", details)
            })
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(mibKey(loginId), CacheEncryption.encrypt(array.toString()))
            .apply()
    }

    fun loadMib(ctx: Context, loginId: String, readIds: Set<String>): List<AppNotification> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(mibKey(loginId), null) ?: return emptyList()
        return try {
            val array = JSONArray(CacheEncryption.decrypt(raw))
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                // The id is read once and used twice: as the entry's id and as the lookup into
                // readIds that sets isRead.
                val id = obj.getString("id")
                val fields = obj.optJSONArray("detailFields")
                val details = if (fields != null) {
                    (0 until fields.length()).map { j ->
                        val d = fields.getJSONObject(j)
                        d.getString("k") to d.getString("v")
                    }
                } else emptyList()
                AppNotification(
                    id = id,
                    bankType = "MIB",
                    loginUserId = loginId,
                    group = "ALERTS",
                    title = obj.getString("title"),
                    message = obj.getString("message"),
                    timestampMs = obj.getLong("timestampMs"),
                    isRead = id in readIds,
                    detailFields = details
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * This set is stored and read as plain JSON, without CacheEncryption.
     */
    fun getMibReadIds(ctx: Context): Set<String> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MIB_READ_IDS, null) ?: return emptySet()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getString(it) }.toSet()
        } catch (_: Exception) { emptySet() }
    }

    fun addMibReadIds(ctx: Context, ids: Collection<String>) {
        // This is a read-merge-write: new ids join the stored set and duplicates collapse. For
        // example, stored {a, b} plus [b, c] saves {a, b, c}. No method here removes an ID except
        // clearAll.
        val current = getMibReadIds(ctx).toMutableSet()
        current.addAll(ids)
        val array = JSONArray()
        current.forEach { array.put(it) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MIB_READ_IDS, array.toString())
            .apply()
    }

    fun clearAll(ctx: Context) {
        // Clearing the whole notifications_cache file removes every login's BML and MIB lists and
        // the shared MIB read IDs in one step.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
