/*
 * Turns lists of BankAccount into JSON arrays, encrypts the text with CacheEncryption and stores
 * it as one string per key in a private SharedPreferences file, then reverses that on load. MIB
 * accounts share one fixed key, while BML, Fahipay and mFaisa each get one key per loginId, built
 * from a prefix plus the id. Each save/load pair must agree on field names, because a loader reads
 * back only what its saver wrote and takes the bank name from the key family rather than from
 * stored data. Loaders never throw: a missing key or any decryption or parse failure gives an
 * empty list. clear removes every key in the file at once.
 */
package sh.sar.basedbank.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankAccount

/**
 * Caches account lists in SharedPreferences as encrypted JSON: one entry for
 * MIB accounts and one entry per login for BML, Fahipay and mFaisa accounts.
 */
object AccountCache {
    /**
     * Name of the SharedPreferences file that holds every entry written here; clear wipes this
     * whole file, so any other data stored under this name would be lost too.
     */
    private const val PREFS = "account_cache"
    /**
     * Fixed key for the list written by save and read by load; it does not depend on a login, so
     * each save replaces the previous list in full.
     */
    private const val KEY_MIB = "mib_accounts"

    /**
     * Serialises every account in order, including its bank name, so load can restore it;
     * internalId is not written, so load never passes it back. Saving an empty list stores an
     * encrypted empty array, which loads as an empty list.
     */
    fun save(context: Context, accounts: List<BankAccount>) {
        val arr = JSONArray()
        for (a in accounts) {
            // With org.json, putting a null value removes the key instead of storing it, so a null
            // field here comes back from the loaders as an empty string.
            val o = JSONObject()
            o.put("bank", a.bank)
            o.put("profileName", a.profileName)
            o.put("profileType", a.profileType)
            o.put("productCode", a.productCode)
            o.put("accountNumber", a.accountNumber)
            o.put("accountBriefName", a.accountBriefName)
            o.put("currencyName", a.currencyName)
            o.put("accountTypeName", a.accountTypeName)
            o.put("availableBalance", a.availableBalance)
            o.put("currentBalance", a.currentBalance)
            o.put("blockedAmount", a.blockedAmount)
            o.put("mvrBalance", a.mvrBalance)
            o.put("statusDesc", a.statusDesc)
            o.put("loginTag", a.loginTag)
            o.put("profileId", a.profileId)
            // The hash is added only when present; load maps a missing or blank value back to
            // null.
            a.profileImageHash?.let { o.put("profileImageHash", it) }
            arr.put(o)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following load in the same process already sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MIB, CacheEncryption.encrypt(arr.toString()))
            .apply()
    }

    // ── BML accounts ───────────────────────────────────────────────────────────

    private fun bmlKey(loginId: String) = "bml_accounts_$loginId"

    /**
     * Replaces the stored list for this one loginId only, leaving other logins' lists alone. No
     * bank field and no profile image hash are written, because loadBml supplies "BML" and null
     * for them.
     */
    fun saveBml(context: Context, loginId: String, accounts: List<BankAccount>) {
        val arr = JSONArray()
        for (a in accounts) {
            val o = JSONObject()
            o.put("profileName", a.profileName)
            o.put("profileType", a.profileType)
            o.put("productCode", a.productCode)
            o.put("accountNumber", a.accountNumber)
            o.put("accountBriefName", a.accountBriefName)
            o.put("currencyName", a.currencyName)
            o.put("accountTypeName", a.accountTypeName)
            o.put("availableBalance", a.availableBalance)
            o.put("currentBalance", a.currentBalance)
            o.put("blockedAmount", a.blockedAmount)
            o.put("mvrBalance", a.mvrBalance)
            o.put("statusDesc", a.statusDesc)
            o.put("loginTag", a.loginTag)
            o.put("internalId", a.internalId)
            o.put("profileId", a.profileId)
            arr.put(o)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(bmlKey(loginId), CacheEncryption.encrypt(arr.toString()))
            .apply()
    }

    /**
     * Reads the list saved by saveBml for loginId; for example, loginId "a1" reads the key
     * "bml_accounts_a1", and a login never saved returns an empty list straight away.
     */
    fun loadBml(context: Context, loginId: String): List<BankAccount> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(bmlKey(loginId), null) ?: return emptyList()
        // Decryption, JSON parsing and element access all run inside this try, so one bad entry
        // makes the whole result empty rather than partial.
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            // buildList is presized to the array length, and the loop keeps array order, so
            // accounts come back in the order they were saved.
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // optString returns an empty string for an absent key, so entries lacking
                    // productCode, profileId or internalId load with empty strings for them.
                    add(BankAccount(
                        bank              = "BML",
                        profileName       = o.optString("profileName"),
                        profileType       = o.optString("profileType"),
                        productCode       = o.optString("productCode", ""),
                        accountNumber     = o.optString("accountNumber"),
                        accountBriefName  = o.optString("accountBriefName"),
                        currencyName      = o.optString("currencyName"),
                        accountTypeName   = o.optString("accountTypeName"),
                        availableBalance  = o.optString("availableBalance"),
                        currentBalance    = o.optString("currentBalance"),
                        blockedAmount     = o.optString("blockedAmount"),
                        mvrBalance        = o.optString("mvrBalance"),
                        statusDesc        = o.optString("statusDesc"),
                        profileImageHash  = null,
                        loginTag          = o.optString("loginTag"),
                        profileId         = o.optString("profileId", ""),
                        internalId        = o.optString("internalId", ""),
                    ))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Concatenates each login's list in the order of loginIds; an id with no entry adds nothing, a
     * repeated id adds its accounts twice, and an empty id list gives an empty result.
     */
    fun loadBml(context: Context, loginIds: List<String>): List<BankAccount> {
        val result = mutableListOf<BankAccount>()
        for (id in loginIds) result.addAll(loadBml(context, id))
        return result
    }

    // ── Fahipay accounts ───────────────────────────────────────────────────────

    private fun fahipayKey(loginId: String) = "fahipay_accounts_$loginId"

    /**
     * Writes neither productCode nor profileId, and loadFahipay does not pass them when it builds
     * accounts, so they are not kept across a save and load.
     */
    fun saveFahipay(context: Context, loginId: String, accounts: List<BankAccount>) {
        val arr = JSONArray()
        for (a in accounts) {
            val o = JSONObject()
            o.put("profileName", a.profileName)
            o.put("profileType", a.profileType)
            o.put("accountNumber", a.accountNumber)
            o.put("accountBriefName", a.accountBriefName)
            o.put("currencyName", a.currencyName)
            o.put("accountTypeName", a.accountTypeName)
            o.put("availableBalance", a.availableBalance)
            o.put("currentBalance", a.currentBalance)
            o.put("blockedAmount", a.blockedAmount)
            o.put("mvrBalance", a.mvrBalance)
            o.put("statusDesc", a.statusDesc)
            o.put("loginTag", a.loginTag)
            o.put("internalId", a.internalId)
            arr.put(o)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(fahipayKey(loginId), CacheEncryption.encrypt(arr.toString()))
            .apply()
    }

    /**
     * Follows the same path as loadBml with the "fahipay_accounts_" prefix and the bank fixed to
     * "FAHIPAY"; a missing key or any failure gives an empty list.
     */
    fun loadFahipay(context: Context, loginId: String): List<BankAccount> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(fahipayKey(loginId), null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(BankAccount(
                        bank              = "FAHIPAY",
                        profileName       = o.optString("profileName"),
                        profileType       = o.optString("profileType"),
                        accountNumber     = o.optString("accountNumber"),
                        accountBriefName  = o.optString("accountBriefName"),
                        currencyName      = o.optString("currencyName"),
                        accountTypeName   = o.optString("accountTypeName"),
                        availableBalance  = o.optString("availableBalance"),
                        currentBalance    = o.optString("currentBalance"),
                        blockedAmount     = o.optString("blockedAmount"),
                        mvrBalance        = o.optString("mvrBalance"),
                        statusDesc        = o.optString("statusDesc"),
                        profileImageHash  = null,
                        loginTag          = o.optString("loginTag"),
                        internalId        = o.optString("internalId", "")
                    ))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Merges per-login Fahipay lists in loginIds order; repeated ids repeat their accounts.
     */
    fun loadFahipay(context: Context, loginIds: List<String>): List<BankAccount> {
        val result = mutableListOf<BankAccount>()
        for (id in loginIds) result.addAll(loadFahipay(context, id))
        return result
    }

    // ── mFaisa accounts ────────────────────────────────────────────────────────

    private fun mfaisaKey(loginId: String) = "mfaisa_accounts_$loginId"

    /**
     * Stores profileId and internalId but not productCode; loadMfaisa reads exactly these fields
     * back, with the bank fixed on load.
     */
    fun saveMfaisa(context: Context, loginId: String, accounts: List<BankAccount>) {
        val arr = JSONArray()
        for (a in accounts) {
            val o = JSONObject()
            o.put("profileName", a.profileName)
            o.put("profileType", a.profileType)
            o.put("accountNumber", a.accountNumber)
            o.put("accountBriefName", a.accountBriefName)
            o.put("currencyName", a.currencyName)
            o.put("accountTypeName", a.accountTypeName)
            o.put("availableBalance", a.availableBalance)
            o.put("currentBalance", a.currentBalance)
            o.put("blockedAmount", a.blockedAmount)
            o.put("mvrBalance", a.mvrBalance)
            o.put("statusDesc", a.statusDesc)
            o.put("loginTag", a.loginTag)
            o.put("profileId", a.profileId)
            o.put("internalId", a.internalId)
            arr.put(o)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(mfaisaKey(loginId), CacheEncryption.encrypt(arr.toString()))
            .apply()
    }

    /**
     * Same path as loadBml, keyed by "mfaisa_accounts_" plus loginId, with the bank set to
     * "MFAISA" and no profile image hash.
     */
    fun loadMfaisa(context: Context, loginId: String): List<BankAccount> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(mfaisaKey(loginId), null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(BankAccount(
                        bank              = "MFAISA",
                        profileName       = o.optString("profileName"),
                        profileType       = o.optString("profileType"),
                        accountNumber     = o.optString("accountNumber"),
                        accountBriefName  = o.optString("accountBriefName"),
                        currencyName      = o.optString("currencyName"),
                        accountTypeName   = o.optString("accountTypeName"),
                        availableBalance  = o.optString("availableBalance"),
                        currentBalance    = o.optString("currentBalance"),
                        blockedAmount     = o.optString("blockedAmount"),
                        mvrBalance        = o.optString("mvrBalance"),
                        statusDesc        = o.optString("statusDesc"),
                        profileImageHash  = null,
                        loginTag          = o.optString("loginTag"),
                        profileId         = o.optString("profileId", ""),
                        internalId        = o.optString("internalId", "")
                    ))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Merges per-login mFaisa lists in loginIds order; an empty id list gives an empty result.
     */
    fun loadMfaisa(context: Context, loginIds: List<String>): List<BankAccount> {
        val result = mutableListOf<BankAccount>()
        for (id in loginIds) result.addAll(loadMfaisa(context, id))
        return result
    }

    // ── shared ─────────────────────────────────────────────────────────────────

    /** Wipe all cached accounts. */
    fun clear(context: Context) {
        // Removes the MIB list and every per-login BML, Fahipay and mFaisa list for all logins in
        // one edit, since they all live in this one file.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Reads the list written by save; a missing key, a failed decryption or malformed JSON gives
     * an empty list instead of an exception.
     */
    fun load(context: Context): List<BankAccount> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MIB, null) ?: return emptyList()
        return try {
            val arr = JSONArray(CacheEncryption.decrypt(raw))
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // bank falls back to "MIB" when the stored object has no bank field, so
                    // entries written without one still load as MIB; a blank profileImageHash
                    // becomes null, matching save, which leaves out null hashes.
                    add(BankAccount(
                        bank             = o.optString("bank", "MIB"),
                        profileName      = o.optString("profileName"),
                        profileType      = o.optString("profileType"),
                        productCode      = o.optString("productCode", ""),
                        accountNumber    = o.optString("accountNumber"),
                        accountBriefName = o.optString("accountBriefName"),
                        currencyName     = o.optString("currencyName"),
                        accountTypeName  = o.optString("accountTypeName"),
                        availableBalance = o.optString("availableBalance"),
                        currentBalance   = o.optString("currentBalance"),
                        blockedAmount    = o.optString("blockedAmount"),
                        mvrBalance       = o.optString("mvrBalance"),
                        statusDesc       = o.optString("statusDesc"),
                        profileImageHash = o.optString("profileImageHash").takeIf { it.isNotBlank() },
                        loginTag         = o.optString("loginTag"),
                        profileId        = o.optString("profileId", "")
                    ))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

}
