/*
 * Maps navigation destinations to stable string keys and keeps the user's choices in
 * SharedPreferences: the nav mode, three bottom slots, two quick actions and four circular slots.
 * Each getter reads the stored keys and turns them into current destination ids through the
 * catalogue, falling back to a fixed default for each position. Each saver turns ids back into
 * keys. getMoreItems derives the More screen from the slots of the active mode, so it must read
 * the same preferences the savers wrote to.
 */
package sh.sar.basedbank.ui.home

import android.content.SharedPreferences
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import sh.sar.basedbank.R

/**
 * Centralises the nav-item catalogue, preference keys and read/write helpers
 * for navigation customization.
 */
object NavCustomization {

    // ─── Item catalogue ────────────────────────────────────────────────────────
    // key: stable persistent identifier (used in preferences, survives resource-ID renames)
    // id:  current R.id fragment destination (can change between app versions)
    data class NavItemDef(
        val id: Int,
        val key: String,
        @DrawableRes val iconRes: Int,
        @StringRes val titleRes: Int,
        @StringRes val descriptionRes: Int
    )

    /** Items the user can place in nav slots (order = display order). */
    val ALL_SWAPPABLE = listOf(
        NavItemDef(R.id.nav_accounts,         "nav_accounts",         R.drawable.ic_nav_accounts,         R.string.nav_accounts,         R.string.nav_desc_accounts),
        NavItemDef(R.id.nav_contacts,         "nav_contacts",         R.drawable.ic_contacts,             R.string.nav_contacts,         R.string.nav_desc_contacts),
        NavItemDef(R.id.nav_transfer,         "nav_transfer",         R.drawable.ic_send,                 R.string.transfer,             R.string.nav_desc_transfer),
        NavItemDef(R.id.nav_pay_mv_qr,        "nav_pay_mv_qr",        R.drawable.ic_qr_scan,              R.string.pay_mv_qr,            R.string.nav_desc_pay_mv_qr),
        NavItemDef(R.id.nav_activities,       "nav_activities",       R.drawable.ic_nav_activities,       R.string.nav_activities,       R.string.nav_desc_activities),
        NavItemDef(R.id.nav_transfer_history, "nav_transfer_history", R.drawable.ic_nav_transfer_history, R.string.nav_transfer_history, R.string.nav_desc_transfer_history),
        NavItemDef(R.id.nav_finances,         "nav_finances",         R.drawable.ic_nav_finances,         R.string.nav_finances,         R.string.nav_desc_finances),
        NavItemDef(R.id.nav_pay_with_card,    "nav_pay_with_card",    R.drawable.ic_nav_card,             R.string.nav_pay_with_card,    R.string.nav_desc_pay_with_card),
        NavItemDef(R.id.nav_otp,              "nav_otp",              R.drawable.ic_nav_otp,              R.string.nav_otp,              R.string.nav_desc_otp),
        NavItemDef(R.id.nav_settings,         "nav_settings",         R.drawable.ic_nav_settings,         R.string.nav_settings,         R.string.nav_desc_settings),
    )

    // ─── Preference keys ───────────────────────────────────────────────────────
    private const val KEY_SLOT_1     = "bottom_nav_slot_1_key"
    private const val KEY_SLOT_2     = "bottom_nav_slot_2_key"
    private const val KEY_SLOT_3     = "bottom_nav_slot_3_key"
    private const val KEY_QUICK_1    = "quick_action_1_key"
    private const val KEY_QUICK_2    = "quick_action_2_key"

    /**
     * Holds one of the three mode strings below; when it is absent, getNavMode reads the older
     * bottom_nav boolean instead.
     */
    private const val KEY_NAV_MODE = "nav_mode"

    const val NAV_MODE_DRAWER = "drawer"
    const val NAV_MODE_BOTTOM = "bottom"
    const val NAV_MODE_CIRCULAR = "circular"

    /**
     * Null, or a key no longer in the catalogue, yields the position's default: keyToId("old_key",
     * R.id.nav_accounts) returns R.id.nav_accounts.
     */
    private fun keyToId(key: String?, defaultId: Int) =
        ALL_SWAPPABLE.firstOrNull { it.key == key }?.id ?: defaultId

    /**
     * Returns null for an id outside the catalogue; each saver then writes that position's default
     * key instead.
     */
    private fun idToKey(id: Int) =
        ALL_SWAPPABLE.firstOrNull { it.id == id }?.key

    // ─── Nav mode ────────────────────────────────────────────────────────────

    /**
     * Returns the navigation mode: [NAV_MODE_DRAWER], [NAV_MODE_BOTTOM], or [NAV_MODE_CIRCULAR].
     * Falls back to the legacy `bottom_nav` boolean (true → bottom, false → drawer).
     */
    fun getNavMode(prefs: SharedPreferences): String {
        val stored = prefs.getString(KEY_NAV_MODE, null)
        // A stored string is returned without being checked against the three mode constants, and
        // getMoreItems treats any value other than circular the same way as drawer or bottom.
        if (stored != null) return stored
        // Fall back to legacy boolean
        return if (prefs.getBoolean("bottom_nav", false)) NAV_MODE_BOTTOM else NAV_MODE_DRAWER
    }

    fun saveNavMode(prefs: SharedPreferences, mode: String) {
        // apply writes to disk asynchronously, but the in-memory preferences hold the new mode for
        // any read that follows.
        prefs.edit().putString(KEY_NAV_MODE, mode).apply()
    }

    // ─── Bottom-nav slot IDs ──────────────────────────────────────────────────
    fun getSlots(prefs: SharedPreferences): List<Int> = listOf(
        keyToId(prefs.getString(KEY_SLOT_1, null), R.id.nav_accounts),
        keyToId(prefs.getString(KEY_SLOT_2, null), R.id.nav_contacts),
        keyToId(prefs.getString(KEY_SLOT_3, null), R.id.nav_transfer),
    )

    /**
     * Reads indexes 0 to 2, so the list needs at least three entries, and extra entries are
     * ignored; an id outside the catalogue is stored as that slot's default.
     */
    fun saveSlots(prefs: SharedPreferences, slots: List<Int>) {
        prefs.edit()
            .putString(KEY_SLOT_1, idToKey(slots[0]) ?: "nav_accounts")
            .putString(KEY_SLOT_2, idToKey(slots[1]) ?: "nav_contacts")
            .putString(KEY_SLOT_3, idToKey(slots[2]) ?: "nav_transfer")
            .apply()
    }

    // ─── Quick-action IDs ─────────────────────────────────────────────────────
    fun getQuickActions(prefs: SharedPreferences): List<Int> = listOf(
        keyToId(prefs.getString(KEY_QUICK_1, null), R.id.nav_transfer),
        keyToId(prefs.getString(KEY_QUICK_2, null), R.id.nav_pay_mv_qr),
    )

    /**
     * Needs at least two ids; an ids[1] outside the catalogue is saved as nav_pay_mv_qr.
     */
    fun saveQuickActions(prefs: SharedPreferences, ids: List<Int>) {
        prefs.edit()
            .putString(KEY_QUICK_1, idToKey(ids[0]) ?: "nav_transfer")
            .putString(KEY_QUICK_2, idToKey(ids[1]) ?: "nav_pay_mv_qr")
            .apply()
    }

    // ─── Circular-nav slot IDs ──────────────────────────────────────────────
    private const val KEY_CIRCULAR_SLOT_1 = "circular_slot_1_key"
    /**
     * These keys are separate from the bottom slot keys, so switching modes keeps both layouts.
     */
    private const val KEY_CIRCULAR_SLOT_2 = "circular_slot_2_key"
    private const val KEY_CIRCULAR_SLOT_3 = "circular_slot_3_key"
    private const val KEY_CIRCULAR_SLOT_4 = "circular_slot_4_key"

    /**
     * Defaults by position are transfer, pay with card, contacts and accounts.
     */
    fun getCircularSlots(prefs: SharedPreferences): List<Int> = listOf(
        keyToId(prefs.getString(KEY_CIRCULAR_SLOT_1, null), R.id.nav_transfer),
        keyToId(prefs.getString(KEY_CIRCULAR_SLOT_2, null), R.id.nav_pay_with_card),
        keyToId(prefs.getString(KEY_CIRCULAR_SLOT_3, null), R.id.nav_contacts),
        keyToId(prefs.getString(KEY_CIRCULAR_SLOT_4, null), R.id.nav_accounts),
    )

    /**
     * Needs four entries, in the same order that getCircularSlots returns them.
     */
    fun saveCircularSlots(prefs: SharedPreferences, slots: List<Int>) {
        prefs.edit()
            .putString(KEY_CIRCULAR_SLOT_1, idToKey(slots[0]) ?: "nav_transfer")
            .putString(KEY_CIRCULAR_SLOT_2, idToKey(slots[1]) ?: "nav_pay_with_card")
            .putString(KEY_CIRCULAR_SLOT_3, idToKey(slots[2]) ?: "nav_contacts")
            .putString(KEY_CIRCULAR_SLOT_4, idToKey(slots[3]) ?: "nav_accounts")
            .apply()
    }

    /** Items for the "More" screen = items NOT assigned to a slot of the current nav mode. */
    fun getMoreItems(prefs: SharedPreferences): List<NavItemDef> {
        // Only circular mode uses its own slots; drawer, bottom and any other stored mode all
        // exclude the bottom slots, and quick actions never affect the result.
        if (getNavMode(prefs) == NAV_MODE_CIRCULAR) {
            return getCircularMoreItems(prefs)
        }
        // With the default slots (accounts, contacts, transfer), the More list holds the other
        // seven items in catalogue order; a repeated slot id collapses in the set, leaving one
        // more item.
        val slotIds = getSlots(prefs).toSet()
        return ALL_SWAPPABLE.filter { it.id !in slotIds }
    }

    /** Items in the circular config list = items NOT assigned to a circular slot. */
    private fun getCircularMoreItems(prefs: SharedPreferences): List<NavItemDef> {
        // With the default circular slots, six items remain, starting with pay MV QR and
        // activities.
        val slotIds = getCircularSlots(prefs).toSet()
        return ALL_SWAPPABLE.filter { it.id !in slotIds }
    }
}
