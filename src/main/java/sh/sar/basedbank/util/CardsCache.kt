/*
 * Stores MIB cards as one JSON array under a single SharedPreferences key and encrypts the whole
 * array string with CacheEncryption. save and load share the same ten field names, so a new
 * MibCard field needs both changed. load turns a missing entry or any failure into an empty list.
 */
package sh.sar.basedbank.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.api.mib.MibCard

/**
 * Persists MIB card data in SharedPreferences, encrypted with CacheEncryption.
 */
object CardsCache {

    private const val PREFS = "cards_cache"
    private const val KEY_MIB_CARDS = "mib_cards"

    /**
     * Replaces the whole stored list; apply writes to disk later, but reads in this process see
     * the new value at once.
     */
    fun save(context: Context, cards: List<MibCard>) {
        val array = JSONArray()
        cards.forEach { card ->
            val obj = JSONObject().apply {
                put("cardId", card.cardId)
                put("maskedCardNumber", card.maskedCardNumber)
                put("cardStatus", card.cardStatus)
                put("cardType", card.cardType)
                put("cardTypeDesc", card.cardTypeDesc)
                put("customerId", card.customerId)
                put("phoneNumber", card.phoneNumber)
                put("cardHolderName", card.cardHolderName)
                put("loginTag", card.loginTag)
                put("profileId", card.profileId)
            }
            array.put(obj)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MIB_CARDS, CacheEncryption.encrypt(array.toString()))
            .apply()
    }

    fun load(context: Context): List<MibCard> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MIB_CARDS, null) ?: return emptyList()
        return try {
            // A key that no longer matches or corrupt JSON throws here and lands in the catch, so
            // callers cannot tell failure from an empty cache.
            val array = JSONArray(CacheEncryption.decrypt(raw))
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // optString returns "" for an absent field, so entries missing a field load with
                // empty strings instead of failing.
                MibCard(
                    cardId = o.optString("cardId"),
                    maskedCardNumber = o.optString("maskedCardNumber"),
                    cardStatus = o.optString("cardStatus"),
                    cardType = o.optString("cardType"),
                    cardTypeDesc = o.optString("cardTypeDesc"),
                    customerId = o.optString("customerId"),
                    phoneNumber = o.optString("phoneNumber"),
                    cardHolderName = o.optString("cardHolderName"),
                    loginTag = o.optString("loginTag"),
                    profileId = o.optString("profileId")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Erases every entry in the cards_cache file, not just mib_cards.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
