/*
 * Turns lists of bank contacts and categories into JSON arrays, encrypts each array string through
 * CacheEncryption, and stores it in one private SharedPreferences file. Loaders reverse the steps
 * and return an empty list when the key is absent or when decryption or parsing fails. Three
 * groups share the file under different keys: a main contact list with its categories, one BML
 * contact list per login ID, and a FahiPay contact list with its own categories. When loaded, each
 * group fills absent fields with its own defaults. Saves use apply(), so the in-memory preferences
 * change at once and the disk write happens later.
 */
package sh.sar.basedbank.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.api.models.BankContactCategory
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Persists MIB, BML and FahiPay contacts + categories to SharedPreferences,
 * encrypted through CacheEncryption.
 */
object ContactsCache {

    /**
     * Every group lives in this single file, which is why clear() wipes BML and FahiPay data as
     * well as the two main keys below.
     */
    private const val PREFS = "contacts_cache"
    private const val KEY_CONTACTS = "mib_contacts"
    private const val KEY_CATEGORIES = "mib_categories"

    /**
     * Both arrays go through one editor and a single apply(), so readers never see new contacts
     * paired with old categories from this call.
     */
    fun save(context: Context, contacts: List<BankContact>, categories: List<BankContactCategory>) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        val cArr = JSONArray()
        contacts.forEach { c ->
            cArr.put(JSONObject().apply {
                put("benefNo", c.benefNo)
                put("benefName", c.benefName)
                put("benefNickName", c.benefNickName)
                put("benefAccount", c.benefAccount)
                put("benefType", c.benefType)
                put("bankColor", c.bankColor)
                put("benefBankName", c.benefBankName)
                put("bankCode", c.bankCode)
                put("benefStatus", c.benefStatus)
                put("transferCyDesc", c.transferCyDesc)
                // A null hash is stored as an empty string. loadContacts maps a blank value back
                // to null, so null survives a round trip.
                put("customerImgHash", c.customerImgHash ?: "")
                put("benefCategoryId", c.benefCategoryId)
                put("profileId", c.profileId)
            })
        }
        // Each save replaces the whole stored list, and nothing is merged with earlier entries. An
        // empty list is stored as an encrypted empty array, which loads back as empty.
        editor.putString(KEY_CONTACTS, CacheEncryption.encrypt(cArr.toString()))

        val catArr = JSONArray()
        categories.forEach { cat ->
            catArr.put(JSONObject().apply {
                put("id", cat.id)
                put("categoryName", cat.categoryName)
                put("numBenef", cat.numBenef)
            })
        }
        editor.putString(KEY_CATEGORIES, CacheEncryption.encrypt(catArr.toString()))
        // apply() returns before the disk write finishes. A load right after this call still sees
        // the new values, because it reads the same in-memory preferences.
        editor.apply()
    }

    /** Removes all cached contact and category data. */
    fun clear(context: Context) {
        // clear() removes every key in this file, including each per-login BML list and both
        // FahiPay keys.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    fun loadContacts(context: Context): List<BankContact> {
        // When the key is missing, the method returns early and never attempts decryption.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CONTACTS, null) ?: return emptyList()
        return try {
            // A failure in decryption or parsing, even on a single element, drops the whole list
            // instead of returning a partial one.
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // optString supplies the given default only when a field is absent. For example,
                // an entry saved without bankColor loads with "#888888". An entry without
                // benefCategoryId loads with "0".
                BankContact(
                    benefNo = o.optString("benefNo"),
                    benefName = o.optString("benefName"),
                    benefNickName = o.optString("benefNickName"),
                    benefAccount = o.optString("benefAccount"),
                    benefType = o.optString("benefType"),
                    bankColor = o.optString("bankColor", "#888888"),
                    benefBankName = o.optString("benefBankName"),
                    bankCode = o.optString("bankCode"),
                    benefStatus = o.optString("benefStatus"),
                    transferCyDesc = o.optString("transferCyDesc", "MVR"),
                    customerImgHash = o.optString("customerImgHash").takeIf { it.isNotBlank() },
                    benefCategoryId = o.optString("benefCategoryId", "0"),
                    profileId = o.optString("profileId", "")
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    // ── BML (separate per login-ID account key) ────────────────────────────────

    private fun bmlKey(loginId: String) = "bml_contacts_$loginId"

    /**
     * Only the key for this loginId is overwritten, and other logins' lists stay unchanged.
     * customerImgHash is not written here, and loadBml always sets it to null.
     */
    fun saveBml(context: Context, loginId: String, contacts: List<BankContact>) {
        val arr = JSONArray()
        contacts.forEach { c ->
            arr.put(JSONObject().apply {
                put("benefNo", c.benefNo)
                put("benefName", c.benefName)
                put("benefNickName", c.benefNickName)
                put("benefAccount", c.benefAccount)
                put("benefType", c.benefType)
                put("bankColor", c.bankColor)
                put("benefBankName", c.benefBankName)
                put("bankCode", c.bankCode)
                put("benefStatus", c.benefStatus)
                put("transferCyDesc", c.transferCyDesc)
                put("benefCategoryId", c.benefCategoryId)
                put("profileId", c.profileId)
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(bmlKey(loginId), CacheEncryption.encrypt(arr.toString()))
            .apply()
    }

    /**
     * The defaults here differ from loadContacts. A missing bankColor becomes "#0066A1", and a
     * missing benefCategoryId becomes "BML" instead of "0".
     */
    fun loadBml(context: Context, loginId: String): List<BankContact> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(bmlKey(loginId), null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                BankContact(
                    benefNo = o.optString("benefNo"),
                    benefName = o.optString("benefName"),
                    benefNickName = o.optString("benefNickName"),
                    benefAccount = o.optString("benefAccount"),
                    benefType = o.optString("benefType"),
                    bankColor = o.optString("bankColor", "#0066A1"),
                    benefBankName = o.optString("benefBankName"),
                    bankCode = o.optString("bankCode"),
                    benefStatus = o.optString("benefStatus"),
                    transferCyDesc = o.optString("transferCyDesc", "MVR"),
                    customerImgHash = null,
                    benefCategoryId = o.optString("benefCategoryId", "BML"),
                    profileId = o.optString("profileId", "")
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Lists are joined in the order of loginIds, with no removal of duplicates. An ID that appears
     * twice repeats its contacts. An ID with nothing stored adds nothing.
     */
    fun loadBml(context: Context, loginIds: List<String>): List<BankContact> =
        loginIds.flatMap { loadBml(context, it) }

    // ── FahiPay ────────────────────────────────────────────────────────────────

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class, JSONException::class
    )
    fun saveFahipay(context: Context, contacts: List<BankContact>, categories: List<BankContactCategory>) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        val cArr = JSONArray()
        contacts.forEach { c ->
            cArr.put(JSONObject().apply {
                put("benefNo", c.benefNo)
                put("benefNickName", c.benefNickName)
                put("benefAccount", c.benefAccount)
                put("bankColor", c.bankColor)
                put("benefBankName", c.benefBankName)
                put("benefCategoryId", c.benefCategoryId)
            })
        }
        // This key and the FahiPay category key are literals rather than constants. loadFahipay
        // and loadFahipayCategories must use the same strings.
        editor.putString("fahipay_contacts", CacheEncryption.encrypt(cArr.toString()))

        val catArr = JSONArray()
        categories.forEach { cat ->
            catArr.put(JSONObject().apply {
                put("id", cat.id)
                put("categoryName", cat.categoryName)
                put("numBenef", cat.numBenef)
            })
        }
        editor.putString("fahipay_categories", CacheEncryption.encrypt(catArr.toString()))
        editor.apply()
    }

    /**
     * The fields that saveFahipay does not store are rebuilt here as constants.
     */
    fun loadFahipay(context: Context): List<BankContact> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("fahipay_contacts", null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // benefType is always "FAHIPAY" and benefName is always empty, whatever the saved
                // contact held. For example, a contact saved with benefName "A" loads with "".
                BankContact(
                    benefNo = o.optString("benefNo"),
                    benefName = "",
                    benefNickName = o.optString("benefNickName"),
                    benefAccount = o.optString("benefAccount"),
                    benefType = "FAHIPAY",
                    bankColor = o.optString("bankColor", "#FF6B00"),
                    benefBankName = o.optString("benefBankName"),
                    bankCode = "",
                    benefStatus = "",
                    transferCyDesc = "",
                    customerImgHash = null,
                    benefCategoryId = o.optString("benefCategoryId"),
                    profileId = ""
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * optInt is called without a default, so a missing or non-numeric numBenef becomes 0. That
     * gives the same result as loadCategories with its explicit 0.
     */
    fun loadFahipayCategories(context: Context): List<BankContactCategory> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("fahipay_categories", null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Arguments are passed by position here, unlike the named arguments in
                // loadCategories. Their order must match the declared order of the
                // BankContactCategory parameters.
                BankContactCategory(o.optString("id"), o.optString("categoryName"), o.optInt("numBenef"))
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Reads the category array written by save. It does not read the FahiPay categories, which
     * have their own key and loader.
     */
    fun loadCategories(context: Context): List<BankContactCategory> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CATEGORIES, null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                BankContactCategory(
                    id = o.optString("id"),
                    categoryName = o.optString("categoryName"),
                    numBenef = o.optInt("numBenef", 0)
                )
            }
        } catch (_: Exception) { emptyList() }
    }
}
