package sh.sar.basedbank.util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.fahipay.FahipayLoginFlow
import sh.sar.basedbank.api.fahipay.FahipayUserProfile
import sh.sar.basedbank.api.mib.MibProfile

/**
 * Stores every login's credentials, sessions and profiles, plus the app-wide lock hash and
 * defaults, in one SharedPreferences file as encrypted JSON.
 *
 * Nothing is cached in memory: callers create a new instance on each use, often from
 * Dispatchers.IO, and expect every read to see the latest write. SharedPreferences shares one
 * in-memory copy per file within the process, so a value written with apply() is visible to the
 * next instance at once.
 */
class CredentialStore(context: Context) {

    /** Activities and fragments are passed in; keeping them would leak them from IO jobs. */
    private val context: Context = context.applicationContext

    /**
     * Credentials kept as given; the store hashes or transforms none of these fields.
     */
    data class MibCredentials(val username: String, val passwordHash: String, val otpSeed: String)

    data class BmlCredentials(val username: String, val password: String, val otpSeed: String)

    data class FahipayCredentials(val idCard: String, val password: String)

    data class MfaisaCredentials(val msisdn: String, val pin: String)

    data class MibUserProfile(
        val fullName: String,
        val username: String,
        val email: String,
        val mobile: String,
        val enrolled: String,
    )

    data class BmlUserProfile(
        val fullName: String,
        val email: String,
        val mobile: String,
        val customerId: String,
        val idCard: String,
        val birthdate: String,
    )

    data class MfaisaUserProfile(
        val name: String,
        val email: String,
        val mdnId: String,
        val subscriberId: String,
        val walletId: String,
        val roleId: String,
        val offerId: String,
    )

    companion object {
        /**
         * A different file from the "prefs" file used by the UI settings.
         */
        private const val PREFS = "credentials"
        private const val KEY_LOGIN_ORDER = "login_order"
        private const val KEY_FAHIPAY_DEVICE_UUID = "fahipay_device_uuid"
        private const val KEY_SECURITY_HASH = "security_hash"
        private const val KEY_DEFAULT_ACCOUNT = "default_account_number"
        private const val KEY_DEFAULT_CARD_ACCOUNT = "default_card_account_number"
        private const val KEY_HIDDEN_DASHBOARD_CARDS = "hidden_dashboard_cards"

        /**
         * Bank prefixes are lowercase in every key; removeLogin lowercases its input to match.
         */
        private const val MIB = "mib"
        private const val BML = "bml"
        private const val FAHIPAY = "fahipay"
        private const val MFAISA = "mfaisa"

        /**
         * Every per-login entry is stored under "<bank>_<kind>_<loginId>". removeLogin clears all
         * of these kinds for the login, so a new per-login entry must use one of them or be added
         * here.
         */
        private val PER_LOGIN_KINDS = listOf(
            "credentials", "keys", "app_id", "profiles", "hidden_profiles", "session", "user_profile"
        )

        /**
         * Read-modify-write updates (id lists, login order, seeds, card sets) run under this lock,
         * since separate instances on IO threads could otherwise drop each other's changes.
         */
        private val lock = Any()

        /** Must equal BankAccount.loginTag, which the rank and order lookups are keyed by. */
        fun loginKey(bank: String, id: String) = "${bank}_$id"
    }

    // ── Login ids and order ────────────────────────────────────────────────────

    fun hasMibCredentials(): Boolean = getMibLoginIds().isNotEmpty()
    /**
     * True once at least one id is stored, whether or not its credentials still decrypt.
     */
    fun hasBmlCredentials(): Boolean = getBmlLoginIds().isNotEmpty()
    fun hasFahipayCredentials(): Boolean = getFahipayLoginIds().isNotEmpty()
    fun hasMfaisaCredentials(): Boolean = getMfaisaLoginIds().isNotEmpty()

    /** Ids are kept in the order the logins were added. */
    fun getMibLoginIds(): List<String> = loadStringList(loginIdsKey(MIB))
    fun getBmlLoginIds(): List<String> = loadStringList(loginIdsKey(BML))
    fun getFahipayLoginIds(): List<String> = loadStringList(loginIdsKey(FAHIPAY))
    fun getMfaisaLoginIds(): List<String> = loadStringList(loginIdsKey(MFAISA))

    /** Login keys ("<bank>_<loginId>") in the order the user arranged them. */
    fun getLoginOrder(): List<String> = loadStringList(KEY_LOGIN_ORDER)

    fun setLoginOrder(order: List<String>) {
        // The whole list is replaced, and keys not passed in are dropped.
        prefs().edit().putString(KEY_LOGIN_ORDER, encryptList(order)).apply()
    }

    /**
     * Returns each login key's position in the login order, with unknown keys after all known
     * ones. The order is read once here, so one sort sees a single consistent order.
     */
    fun loginRank(): (String) -> Int {
        // For the order [mib_a, bml_b], mib_a is 0, bml_b is 1, and any other key is
        // Int.MAX_VALUE. A repeated key takes its last index.
        val positions = getLoginOrder().withIndex().associate { (index, key) -> key to index }
        // The lambda keeps this snapshot, so later order changes do not affect a sort already
        // using it.
        return { key -> positions[key] ?: Int.MAX_VALUE }
    }

    /**
     * Removes everything stored for this login: credentials, sessions, profiles, device keys,
     * app id, hidden ids, user profile, its id and its place in the login order. Global values
     * (lock hash, Fahipay device uuid, defaults) are left alone.
     */
    fun removeLogin(bank: String, id: String) {
        // Callers may hold the bank as "MIB" (BankAccount.bank) or "mib" (login tag).
        val bankKey = bank.lowercase()
        // An unknown bank does nothing.
        if (bankKey !in listOf(MIB, BML, FAHIPAY, MFAISA)) return
        // Held so the id and order lists cannot change between reading them here and writing them
        // below.
        synchronized(lock) {
            val editor = prefs().edit()
            if (bankKey == BML) {
                // BML sessions are also saved per profile id. A profile id that another BML login
                // still uses keeps its session, since that login shares it.
                val otherIds = getBmlLoginIds().filter { it != id }
                val stillUsed = otherIds.toSet() +
                    otherIds.flatMap { other -> loadBmlProfiles(other).map { it.profileId } }
                loadBmlProfiles(id).map { it.profileId }
                    .filter { it !in stillUsed }
                    .forEach { editor.remove(perLoginKey(BML, "session", it)) }
            }
            // Removes every per-login kind, including kinds this bank never writes; removing a
            // missing key does nothing.
            PER_LOGIN_KINDS.forEach { kind -> editor.remove(perLoginKey(bankKey, kind, id)) }
            val ids = loadStringList(loginIdsKey(bankKey)).filter { it != id }
            editor.putString(loginIdsKey(bankKey), encryptList(ids))
            val order = getLoginOrder().filter { it != loginKey(bankKey, id) }
            editor.putString(KEY_LOGIN_ORDER, encryptList(order))
            // One apply(), so other readers see the login either fully present or fully gone.
            editor.apply()
        }
    }

    // ── Credentials ────────────────────────────────────────────────────────────

    fun saveMibCredentials(id: String, credentials: MibCredentials) {
        val json = JSONObject().apply {
            put("username", credentials.username)
            put("passwordHash", credentials.passwordHash)
            put("otpSeed", credentials.otpSeed)
        }
        saveCredentials(MIB, id, json)
    }

    fun loadMibCredentials(id: String): MibCredentials? {
        // getString throws on a missing field, so a partial record reads as no credentials.
        val o = loadObject(perLoginKey(MIB, "credentials", id)) ?: return null
        return try {
            MibCredentials(o.getString("username"), o.getString("passwordHash"), o.getString("otpSeed"))
        } catch (_: Exception) { null }
    }

    /** Replaces only the seed; a login with no stored credentials is left as it is. */
    fun updateMibOtpSeed(id: String, otpSeed: String) {
        synchronized(lock) {
            // Under the lock so the read and the rewrite cannot interleave with another save.
            // saveCredentials takes the same lock again, which the JVM allows for the same thread.
            val credentials = loadMibCredentials(id) ?: return
            // Saved through saveCredentials, so the id and login-order entries stay in their
            // places.
            saveMibCredentials(id, credentials.copy(otpSeed = otpSeed))
        }
    }

    fun saveBmlCredentials(id: String, credentials: BmlCredentials) {
        val json = JSONObject().apply {
            put("username", credentials.username)
            put("password", credentials.password)
            put("otpSeed", credentials.otpSeed)
        }
        saveCredentials(BML, id, json)
    }

    fun loadBmlCredentials(id: String): BmlCredentials? {
        val o = loadObject(perLoginKey(BML, "credentials", id)) ?: return null
        return try {
            BmlCredentials(o.getString("username"), o.getString("password"), o.getString("otpSeed"))
        } catch (_: Exception) { null }
    }

    /** Replaces only the seed; a login with no stored credentials is left as it is. */
    fun updateBmlOtpSeed(id: String, otpSeed: String) {
        synchronized(lock) {
            val credentials = loadBmlCredentials(id) ?: return
            saveBmlCredentials(id, credentials.copy(otpSeed = otpSeed))
        }
    }

    fun saveFahipayCredentials(id: String, credentials: FahipayCredentials) {
        val json = JSONObject().apply {
            put("idCard", credentials.idCard)
            put("password", credentials.password)
        }
        saveCredentials(FAHIPAY, id, json)
    }

    fun loadFahipayCredentials(id: String): FahipayCredentials? {
        val o = loadObject(perLoginKey(FAHIPAY, "credentials", id)) ?: return null
        return try {
            FahipayCredentials(o.getString("idCard"), o.getString("password"))
        } catch (_: Exception) { null }
    }

    fun saveMfaisaCredentials(id: String, credentials: MfaisaCredentials) {
        val json = JSONObject().apply {
            put("msisdn", credentials.msisdn)
            put("pin", credentials.pin)
        }
        saveCredentials(MFAISA, id, json)
    }

    fun loadMfaisaCredentials(id: String): MfaisaCredentials? {
        val o = loadObject(perLoginKey(MFAISA, "credentials", id)) ?: return null
        return try {
            MfaisaCredentials(o.getString("msisdn"), o.getString("pin"))
        } catch (_: Exception) { null }
    }

    /**
     * Writes the credentials, the id and the login key in one apply(), so a reader never sees an
     * id whose credentials are missing. A login saved again keeps its place in both lists.
     */
    private fun saveCredentials(bank: String, id: String, credentials: JSONObject) {
        synchronized(lock) {
            // Both lists are read under the lock, so two logins saved at once each keep their id.
            val ids = loadStringList(loginIdsKey(bank))
            val order = getLoginOrder()
            val key = loginKey(bank, id)
            prefs().edit()
                .putString(perLoginKey(bank, "credentials", id), CacheEncryption.encrypt(credentials.toString()))
                .putString(loginIdsKey(bank), encryptList(if (id in ids) ids else ids + id))
                .putString(KEY_LOGIN_ORDER, encryptList(if (key in order) order else order + key))
                .apply()
        }
    }

    // ── MIB device registration ────────────────────────────────────────────────

    /**
     * key1 and key2 from MIB device registration. Losing them forces a new registration, which
     * needs the OTP seed again.
     */
    fun saveMibKeys(id: String, key1: String, key2: String) {
        val json = JSONObject().apply {
            put("key1", key1)
            put("key2", key2)
        }
        // Stored per MIB login id, so each login has its own registration.
        putEncrypted(perLoginKey(MIB, "keys", id), json.toString())
    }

    fun loadMibKeys(id: String): Pair<String, String>? {
        val o = loadObject(perLoginKey(MIB, "keys", id)) ?: return null
        return try { o.getString("key1") to o.getString("key2") } catch (_: Exception) { null }
    }

    /** The app id the keys were registered with; it must stay the same for later logins. */
    fun saveMibAppId(id: String, appId: String) {
        putEncrypted(perLoginKey(MIB, "app_id", id), appId)
    }

    /**
     * Null when no app id is stored or it cannot be decrypted.
     */
    fun loadMibAppId(id: String): String? = loadString(perLoginKey(MIB, "app_id", id))

    // ── Profiles ───────────────────────────────────────────────────────────────

    fun saveMibProfiles(id: String, profiles: List<MibProfile>) {
        val array = JSONArray()
        profiles.forEach { p ->
            array.put(JSONObject().apply {
                put("profileId", p.profileId)
                put("customerProfileId", p.customerProfileId)
                put("annexId", p.annexId)
                put("customerId", p.customerId)
                put("name", p.name)
                put("cifType", p.cifType)
                put("profileType", p.profileType)
                put("color", p.color)
                // Only written when present; load maps its absence back to null.
                p.customerImage?.let { put("customerImage", it) }
            })
        }
        // The whole list is replaced on each save.
        putEncrypted(perLoginKey(MIB, "profiles", id), array.toString())
    }

    fun loadMibProfiles(id: String): List<MibProfile> {
        // Read raw, so a decrypt failure below is caught and gives an empty list.
        val raw = prefs().getString(perLoginKey(MIB, "profiles", id), null) ?: return emptyList()
        return try {
            val array = JSONArray(CacheEncryption.decrypt(raw))
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // optString turns a missing field into an empty string. Any other failure empties
                // the whole list rather than returning part of it.
                MibProfile(
                    profileId = o.optString("profileId"),
                    customerProfileId = o.optString("customerProfileId"),
                    annexId = o.optString("annexId"),
                    customerId = o.optString("customerId"),
                    name = o.optString("name"),
                    cifType = o.optString("cifType"),
                    profileType = o.optString("profileType"),
                    color = o.optString("color"),
                    customerImage = if (o.isNull("customerImage")) null else o.getString("customerImage")
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    fun saveBmlProfiles(id: String, profiles: List<BmlProfile>) {
        val array = JSONArray()
        profiles.forEach { p ->
            array.put(JSONObject().apply {
                put("profileId", p.profileId)
                put("name", p.name)
                put("type", p.type)
                put("profileType", p.profileType)
                // Read back with a default of false when absent.
                put("autoActivated", p.autoActivated)
            })
        }
        putEncrypted(perLoginKey(BML, "profiles", id), array.toString())
    }

    fun loadBmlProfiles(id: String): List<BmlProfile> {
        val raw = prefs().getString(perLoginKey(BML, "profiles", id), null) ?: return emptyList()
        return try {
            val array = JSONArray(CacheEncryption.decrypt(raw))
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                BmlProfile(
                    profileId = o.optString("profileId"),
                    name = o.optString("name"),
                    type = o.optString("type"),
                    profileType = o.optString("profileType"),
                    autoActivated = o.optBoolean("autoActivated", false)
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /** Profiles the user switched off; their accounts are neither fetched nor shown. */
    fun getHiddenMibProfileIds(id: String): Set<String> =
        loadStringList(perLoginKey(MIB, "hidden_profiles", id)).toSet()

    /**
     * Replaces the whole set; it is not merged with what is already stored.
     */
    fun setHiddenMibProfileIds(id: String, profileIds: Set<String>) {
        prefs().edit()
            .putString(perLoginKey(MIB, "hidden_profiles", id), encryptList(profileIds.toList()))
            .apply()
    }

    fun getHiddenBmlProfileIds(id: String): Set<String> =
        loadStringList(perLoginKey(BML, "hidden_profiles", id)).toSet()

    fun setHiddenBmlProfileIds(id: String, profileIds: Set<String>) {
        prefs().edit()
            .putString(perLoginKey(BML, "hidden_profiles", id), encryptList(profileIds.toList()))
            .apply()
    }

    // ── Sessions ───────────────────────────────────────────────────────────────

    /**
     * The id is a login id or a BML profile id, since each activated profile has its own
     * session. Only the access token and device id are kept; that is all BmlSession needs to be
     * rebuilt.
     */
    fun saveBmlSession(id: String, accessToken: String, deviceId: String) {
        val json = JSONObject().apply {
            put("accessToken", accessToken)
            put("deviceId", deviceId)
        }
        // Also stored under BML profile ids; removeLogin clears those entries too.
        putEncrypted(perLoginKey(BML, "session", id), json.toString())
    }

    /** Returns (accessToken, deviceId). */
    fun loadBmlSession(id: String): Pair<String, String>? {
        val o = loadObject(perLoginKey(BML, "session", id)) ?: return null
        return try { o.getString("accessToken") to o.getString("deviceId") } catch (_: Exception) { null }
    }

    fun saveFahipaySession(id: String, authId: String, sessionCookie: String) {
        val json = JSONObject().apply {
            put("authId", authId)
            put("sessionCookie", sessionCookie)
        }
        putEncrypted(perLoginKey(FAHIPAY, "session", id), json.toString())
    }

    /** Returns (authId, sessionCookie). */
    fun loadFahipaySession(id: String): Pair<String, String>? {
        val o = loadObject(perLoginKey(FAHIPAY, "session", id)) ?: return null
        return try { o.getString("authId") to o.getString("sessionCookie") } catch (_: Exception) { null }
    }

    /**
     * One uuid for the whole app, so every Fahipay login presents the same device. The lock
     * keeps two first calls on different threads from each storing their own.
     */
    fun getOrCreateFahipayDeviceUuid(): String = synchronized(lock) {
        // Created only when nothing is stored or it cannot be decrypted. In the second case a new
        // uuid replaces the old one.
        loadString(KEY_FAHIPAY_DEVICE_UUID)
            ?: FahipayLoginFlow.generateDeviceUuid().also { putEncrypted(KEY_FAHIPAY_DEVICE_UUID, it) }
    }

    // ── User profiles ──────────────────────────────────────────────────────────

    fun saveMibUserProfile(id: String, profile: MibUserProfile) {
        val json = JSONObject().apply {
            put("fullName", profile.fullName)
            put("username", profile.username)
            put("email", profile.email)
            put("mobile", profile.mobile)
            put("enrolled", profile.enrolled)
        }
        putEncrypted(perLoginKey(MIB, "user_profile", id), json.toString())
    }

    /** Null means the name is unknown, which makes the OTP screen fetch it; blank counts as unknown. */
    fun loadMibFullName(id: String): String? =
        loadObject(perLoginKey(MIB, "user_profile", id))?.optString("fullName")?.takeIf { it.isNotBlank() }

    fun saveBmlUserProfile(id: String, profile: BmlUserProfile) {
        val json = JSONObject().apply {
            put("fullName", profile.fullName)
            put("email", profile.email)
            put("mobile", profile.mobile)
            put("customerId", profile.customerId)
            put("idCard", profile.idCard)
            put("birthdate", profile.birthdate)
        }
        putEncrypted(perLoginKey(BML, "user_profile", id), json.toString())
    }

    fun loadBmlUserProfile(id: String): BmlUserProfile? {
        val o = loadObject(perLoginKey(BML, "user_profile", id)) ?: return null
        // Never null once the object parses; missing fields come back as empty strings.
        return BmlUserProfile(
            fullName = o.optString("fullName"),
            email = o.optString("email"),
            mobile = o.optString("mobile"),
            customerId = o.optString("customerId"),
            idCard = o.optString("idCard"),
            birthdate = o.optString("birthdate")
        )
    }

    fun saveFahipayUserProfile(id: String, profile: FahipayUserProfile) {
        val json = JSONObject().apply {
            put("fullName", profile.fullName)
            put("email", profile.email)
            put("mobile", profile.mobile)
            put("nid", profile.nid)
            put("profileId", profile.profileId)
            put("walletAccount", profile.walletAccount)
            put("linkedAccounts", profile.linkedAccounts)
        }
        putEncrypted(perLoginKey(FAHIPAY, "user_profile", id), json.toString())
    }

    fun loadFahipayUserProfile(id: String): FahipayUserProfile? {
        val o = loadObject(perLoginKey(FAHIPAY, "user_profile", id)) ?: return null
        return FahipayUserProfile(
            fullName = o.optString("fullName"),
            email = o.optString("email"),
            mobile = o.optString("mobile"),
            nid = o.optString("nid"),
            profileId = o.optString("profileId"),
            walletAccount = o.optString("walletAccount"),
            linkedAccounts = o.optString("linkedAccounts")
        )
    }

    fun saveMfaisaUserProfile(id: String, profile: MfaisaUserProfile) {
        val json = JSONObject().apply {
            put("name", profile.name)
            put("email", profile.email)
            put("mdnId", profile.mdnId)
            put("subscriberId", profile.subscriberId)
            put("walletId", profile.walletId)
            put("roleId", profile.roleId)
            put("offerId", profile.offerId)
        }
        putEncrypted(perLoginKey(MFAISA, "user_profile", id), json.toString())
    }

    // ── App lock ───────────────────────────────────────────────────────────────

    /** Hash of the app-lock PIN or pattern; null means no lock is set up. */
    fun loadSecurityHash(): String? = loadString(KEY_SECURITY_HASH)

    fun saveSecurityHash(hash: String) {
        // Encrypted like every other value, so a lost Keystore key reads as no lock set up.
        putEncrypted(KEY_SECURITY_HASH, hash)
    }

    fun clearSecurityHash() {
        // Removed only from this file; SecuritySetupFragment clears the method in "prefs"
        // separately.
        prefs().edit().remove(KEY_SECURITY_HASH).apply()
    }

    // ── Defaults and dashboard cards ───────────────────────────────────────────

    fun getDefaultAccountNumber(): String? = loadString(KEY_DEFAULT_ACCOUNT)

    /** Null clears the default. */
    fun setDefaultAccountNumber(accountNumber: String?) {
        // A null argument removes the key rather than storing an empty value.
        putOrRemove(KEY_DEFAULT_ACCOUNT, accountNumber)
    }

    fun getDefaultCardAccountNumber(): String? = loadString(KEY_DEFAULT_CARD_ACCOUNT)

    /** Null clears the default. */
    fun setDefaultCardAccountNumber(accountNumber: String?) {
        putOrRemove(KEY_DEFAULT_CARD_ACCOUNT, accountNumber)
    }

    fun getHiddenDashboardCardNumbers(): Set<String> = loadStringList(KEY_HIDDEN_DASHBOARD_CARDS).toSet()

    /**
     * Held so two toggles running at once each keep their change. Adding a card that is already
     * hidden, or removing one that is not, changes nothing.
     */
    fun setCardHiddenFromDashboard(cardNumber: String, hidden: Boolean) {
        synchronized(lock) {
            val current = getHiddenDashboardCardNumbers()
            val updated = if (hidden) current + cardNumber else current - cardNumber
            prefs().edit().putString(KEY_HIDDEN_DASHBOARD_CARDS, encryptList(updated.toList())).apply()
        }
    }

    // ── Storage helpers ────────────────────────────────────────────────────────

    private fun prefs(): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * For example "mib_login_ids".
     */
    private fun loginIdsKey(bank: String) = "${bank}_login_ids"

    /**
     * For example perLoginKey("bml", "session", "42") gives "bml_session_42".
     */
    private fun perLoginKey(bank: String, kind: String, id: String) = "${bank}_${kind}_$id"

    /**
     * Not caught: a failed encrypt must reach the caller rather than silently lose a login.
     * apply() makes the value visible to other instances in this process at once.
     */
    private fun putEncrypted(key: String, plaintext: String) {
        prefs().edit().putString(key, CacheEncryption.encrypt(plaintext)).apply()
    }

    private fun putOrRemove(key: String, value: String?) {
        // Removing avoids storing a value that reads back as null anyway.
        if (value == null) prefs().edit().remove(key).apply() else putEncrypted(key, value)
    }

    /**
     * The list is encrypted as one JSON array, so every list change rewrites the whole value.
     */
    private fun encryptList(values: List<String>): String {
        val array = JSONArray()
        values.forEach { array.put(it) }
        return CacheEncryption.encrypt(array.toString())
    }

    /** A failed decrypt, such as a lost Keystore key, reads as no value rather than crashing. */
    private fun loadString(key: String): String? {
        // A missing key and an undecryptable value both give null.
        val raw = prefs().getString(key, null) ?: return null
        return try { CacheEncryption.decrypt(raw) } catch (_: Exception) { null }
    }

    private fun loadObject(key: String): JSONObject? {
        val plaintext = loadString(key) ?: return null
        // Text that is not a JSON object reads as null, like a missing value.
        return try { JSONObject(plaintext) } catch (_: Exception) { null }
    }

    /**
     * An unreadable list reads as empty, so the next write replaces it with only the new entries.
     */
    private fun loadStringList(key: String): List<String> {
        val plaintext = loadString(key) ?: return emptyList()
        return try {
            val array = JSONArray(plaintext)
            (0 until array.length()).map { array.getString(it) }
        } catch (_: Exception) { emptyList() }
    }
}
