/*
 * Logs a user in to the bank's mobile endpoint and turns the replies into BankAccount records,
 * logging in again on its own when a request finds the session expired. login picks either a
 * first-time registration, which obtains key1 and key2 and saves them in the CredentialStore, or a
 * regular login that reuses those saved keys. Both paths start with an encrypted key exchange that
 * yields a MibSession. Every later call builds its payload with baseData and sends it through
 * doRequest, sendRequest and post. The stored credentials, the inRelogin flag, lastSession and
 * lastProfiles are shared state that doRequest uses to rebuild the session and pass it to
 * onSessionRefreshed.
 */
package sh.sar.basedbank.api.mib

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp

/**
 * One instance serves one login at a time, since each call to login overwrites loginId and the
 * stored credentials.
 */
class MibLoginFlow(private val credentialStore: CredentialStore) {

    /**
     * Called after an automatic re-login has refreshed the session.
     * Runs on the thread that issued the failing request.
     */
    var onSessionRefreshed: ((MibSession, List<MibProfile>) -> Unit)? = null

    /**
     * Set only by regularLogin, after the login request succeeds, and null before that. doRequest
     * reads it after a re-login to get the new session.
     */
    var lastSession: MibSession? = null
        private set

    /**
     * Holds every parsed profile from the last successful login, hidden ones included.
     */
    var lastProfiles: List<MibProfile> = emptyList()
        private set

    /**
     * Every request is posted to this one URL. The form field sfunc and the payload's routePath
     * choose the operation.
     */
    private val BASE_URL = "https://faisanet.mib.com.mv/faisamobilex_smvc/"

    /**
     * Key for every CredentialStore lookup here: app id, saved keys and hidden profile ids. login
     * sets it first, so getOrCreateAppId and loadMibKeys must run after that assignment.
     */
    @Volatile private var loginId: String = ""

    // Stored credentials for automatic re-login on session expiry
    @Volatile private var storedUsername: String? = null
    @Volatile private var storedPasswordHash: String? = null
    @Volatile private var storedOtpSeed: String? = null

    /**
     * Allows only one re-login at a time. Requests that hit an expired session while it is set
     * throw instead of starting another login.
     */
    private val inRelogin = AtomicBoolean(false)

    private val secureRandom = SecureRandom()

    // Replaces the stored OTP seed, but only once credentials have been stored by a login
    fun updateOtpSeed(otpSeed: String) {
        if (storedOtpSeed != null) storedOtpSeed = otpSeed
    }

    /**
     * execute() on this client blocks, so each public method here blocks its caller for up to the
     * 30-second timeouts per request.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        // Gives the passwordHash that login expects: SHA-256 of the UTF-8 password as 64 uppercase
        // hex characters. For example, a byte 0x0a is written as "0A".
        fun hashPassword(password: String): String =
            MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02X".format(it) }
    }

    /**
     * The credentials are stored before any request is sent, so an expired-session reply during
     * this very login can already log in again. Failures surface as IllegalStateException carrying
     * the server's reasonText.
     */
    fun login(username: String, passwordHash: String, otpSeed: String): List<BankAccount> {
        loginId = username
        // Store for automatic re-login
        storedUsername = username
        storedPasswordHash = passwordHash
        storedOtpSeed = otpSeed

        val appId = getOrCreateAppId()
        val existingKeys = credentialStore.loadMibKeys(loginId)

        // A saved pair from an earlier registration means registration is skipped. first is key1
        // and second is key2.
        return if (existingKeys != null) {
            regularLogin(username, passwordHash, appId, existingKeys.first, existingKeys.second)
        } else {
            firstTimeRegistration(username, passwordHash, otpSeed, appId)
        }
    }

    /**
     * Key exchange with a fixed key and sfunc "r", then the salt lookup, then C41 with the
     * password proof, then C42 with a TOTP code. The key pair taken from the OTP reply is saved
     * before regularLogin runs, so it stays stored even if that login then fails.
     */
    private fun firstTimeRegistration(
        username: String,
        passwordHash: String,
        otpSeed: String,
        appId: String
    ): List<BankAccount> {
        // Only the session is kept. The returned xxid is also inside the session.
        val session = initialKeyExchange(appId, "REGISTRATION_KEY_PLACEHOLDER", "r").first

        val userSalt = getAuthType(session, username)
        // A fresh 32-character client salt is made on each attempt, so pgf03 differs on every
        // login even with the same password.
        val clientSalt = randomAlpha(32)
        val pgf03 = computePgf03(passwordHash, userSalt, clientSalt)

        val regData = baseData(session, "C41").apply {
            put("uname", username)
            put("pgf03", pgf03)
            put("clientSalt", clientSalt)
        }
        val regResp = doRequest(session, regData, "n")
        if (!regResp.optBoolean("success", false)) {
            throw IllegalStateException(regResp.optString("reasonText", "Registration init failed"))
        }

        val otp = generateOtp(otpSeed)
        val otpData = baseData(session, "C42").apply {
            put("otp", otp)
            put("uname", username)
            put("otpType", "3")
        }
        val otpResp = doRequest(session, otpData, "n")
        if (!otpResp.optBoolean("success", false)) {
            throw IllegalStateException(otpResp.optString("reasonText", "OTP verification failed"))
        }

        // getJSONArray and getJSONObject throw JSONException if data is missing or empty, so a
        // success reply without keys fails here.
        val dataArr = otpResp.getJSONArray("data")
        val keyObj = dataArr.getJSONObject(0)
        val key1 = keyObj.getString("key1")
        val key2 = keyObj.getString("key2")

        credentialStore.saveMibKeys(loginId, key1, key2)

        return regularLogin(username, passwordHash, appId, key1, key2)
    }

    /**
     * Uses the saved keys: key1 encrypts the key exchange and key2 goes as a plain form field,
     * with sfunc "i".
     */
    private fun regularLogin(
        username: String,
        passwordHash: String,
        appId: String,
        key1: String,
        key2: String
    ): List<BankAccount> {
        val session = initialKeyExchange(appId, key1, "i", key2).first

        val userSalt = getAuthType(session, username)
        val clientSalt = randomAlpha(32)
        val pgf03 = computePgf03(passwordHash, userSalt, clientSalt)

        val loginData = baseData(session, "A41").apply {
            put("uname", username)
            put("pgf03", pgf03)
            put("clientSalt", clientSalt)
            put("pmodTime", 0)
            put("requireBankData", 1)
        }
        val loginResp = doRequest(session, loginData, "n")
        if (!loginResp.optBoolean("success", false)) {
            throw IllegalStateException(loginResp.optString("reasonText", "Login init failed"))
        }

        // lastSession and lastProfiles are updated before any accounts are built, so they hold the
        // new session even if fetching accounts later throws.
        val profiles = parseProfiles(loginResp)
        lastSession = session
        lastProfiles = profiles
        val hiddenIds = credentialStore.getHiddenMibProfileIds(loginId)

        // Shortcut: if the login reply already has a selected profile with balances, accounts are
        // built from it without any P47 request. The profile is matched by selectedProfileId, or
        // else the first profile is used. Example: profiles A and B, selectedProfileId "B", hidden
        // {B}. The shortcut is skipped and only A is fetched below. An empty accountBalance array
        // also falls through.
        if (loginResp.optBoolean("profileSelected", false)) {
            val accountBalanceArr = loginResp.optJSONArray("accountBalance")
            if (accountBalanceArr != null && accountBalanceArr.length() > 0) {
                val selectedId = loginResp.optString("selectedProfileId")
                val matchedProfile = profiles.firstOrNull { it.profileId == selectedId }
                    ?: profiles.firstOrNull()
                if (matchedProfile != null && (hiddenIds.isEmpty() || matchedProfile.profileId !in hiddenIds)) {
                    return (0 until accountBalanceArr.length()).map { i ->
                        val obj = accountBalanceArr.getJSONObject(i)
                        BankAccount(
                            bank = "MIB",
                            profileName = matchedProfile.name,
                            profileType = matchedProfile.profileType,
                            productCode = matchedProfile.cifType,
                            accountNumber = obj.optString("accountNumber"),
                            accountBriefName = obj.optString("accountBriefName"),
                            currencyName = obj.optString("currencyName"),
                            accountTypeName = obj.optString("accountTypeName"),
                            availableBalance = obj.optString("availableBalance"),
                            currentBalance = obj.optString("currentBalance"),
                            blockedAmount = obj.optString("blockedAmount").absBlockedAmount(),
                            mvrBalance = obj.optString("mvrBalance"),
                            statusDesc = obj.optString("statusDesc"),
                            profileImageHash = matchedProfile.customerImage,
                            loginTag = "mib_$username",
                            profileId = matchedProfile.profileId
                        )
                    }
                }
            }
        }

        // Fallback: each visible profile is fetched with its own P47 request.
        val profilesToFetch = if (hiddenIds.isEmpty()) profiles else profiles.filter { it.profileId !in hiddenIds }
        return fetchAllProfiles(session, profilesToFetch, "mib_$username")
    }

    /**
     * Blocked amounts are shown positive with two decimals, e.g. "-150.5" becomes "150.50".
     * Non-numeric text, including an empty string, is returned unchanged. The decimal point is a
     * "." whatever the locale, as the screens parse it back.
     */
    private fun String.absBlockedAmount(): String =
        toDoubleOrNull()?.let { "%.2f".format(Locale.US, Math.abs(it)) } ?: this

    /**
     * The request is encrypted with encKey, not a session key, and is posted without an xxid
     * field. The reply is decrypted with the same key. Its smod becomes the session key, and its
     * xxid and nonceGenerator go into the MibSession. A missing field makes getString throw.
     */
    private fun initialKeyExchange(
        appId: String,
        encKey: String,
        sfunc: String,
        key2: String? = null
    ): Pair<MibSession, String> {
        val requestBody = JSONObject().apply {
            put("cmod", MibCrypto.CMOD)
            put("appId", appId)
            put("routePath", "S40")
            put("sodium", MibNonce.randomSodium())
            put("xxid", MibNonce.randomXxid())
        }
        val encData = MibCrypto.encrypt(requestBody, encKey)
        val formBuilder = FormBody.Builder()
            .add("sfunc", sfunc)
            .apply { if (key2 != null) add("key2", key2) }
            .add("data", encData)
        val responseText = post(formBuilder.build())
        val responseJson = MibCrypto.decrypt(responseText, encKey)
        if (!responseJson.optBoolean("success", false)) {
            throw IllegalStateException(responseJson.optString("reasonText", "Key exchange failed"))
        }
        val smod = responseJson.getString("smod")
        val sessionKey = MibCrypto.deriveSessionKey(smod)
        val xxid = responseJson.getString("xxid")
        val nonceGenerator = responseJson.getString("nonceGenerator")
        val session = MibSession(
            appId = appId, xxid = xxid, nonceGenerator = nonceGenerator, sessionKey = sessionKey
        )
        return Pair(session, xxid)
    }

    /**
     * Returns the userSalt from the first element of data. A missing array or field throws
     * JSONException.
     */
    private fun getAuthType(session: MibSession, username: String): String {
        val data = baseData(session, "A44").apply { put("uname", username) }
        val resp = doRequest(session, data, "n")
        val dataArr = resp.getJSONArray("data")
        return dataArr.getJSONObject(0).getString("userSalt")
    }

    /**
     * Expiry is detected in two ways. post throws SessionExpiredException on HTTP 419, which
     * becomes an empty rawText. Or the reply is plain JSON with reasonCode "505". Example:
     * {"reasonCode":"505"} counts as expired. Replies starting with "{" are parsed as they are,
     * and anything else is decrypted with the session key.
     */
    private fun doRequest(session: MibSession, data: JSONObject, sfunc: String): JSONObject {
        // First attempt
        val rawText = try {
            sendRequest(session, data, sfunc)
        } catch (e: SessionExpiredException) {
            // A re-login is already running, in this thread or another, so the exception is passed
            // on instead of nesting a second login.
            if (inRelogin.get()) throw e
            ""  // trigger re-login branch below
        }

        // An empty body from a successful post is also treated as an expired session.
        val isSessionExpired = rawText.isEmpty() ||
            (rawText.trimStart().startsWith("{") &&
                JSONObject(rawText).optString("reasonCode") == "505")

        // compareAndSet lets only one caller do the re-login. A caller that loses the race goes on
        // to the throw below.
        if (isSessionExpired && inRelogin.compareAndSet(false, true)) {
            try {
                val username = storedUsername ?: throw SessionExpiredException()
                val passwordHash = storedPasswordHash ?: throw SessionExpiredException()
                val otpSeed = storedOtpSeed ?: throw SessionExpiredException()
                // login sends its own requests through doRequest. Because inRelogin is set, an
                // expiry inside it throws instead of recursing.
                login(username, passwordHash, otpSeed)
                val newSession = lastSession ?: throw SessionExpiredException()
                // Notify listeners so they can update their session reference
                onSessionRefreshed?.invoke(newSession, lastProfiles)
                // Patch the outgoing JSONObject in-place so the caller's reference is updated too
                data.put("nonce", MibNonce.generate(newSession.nonceGenerator))
                data.put("appId", newSession.appId)
                data.put("sodium", MibNonce.randomSodium())
                data.put("xxid", newSession.xxid)
                // The request is retried once with the patched payload. Its reply is decoded by
                // the same plain-or-encrypted choice and is not checked for expiry again.
                val retryText = sendRequest(newSession, data, sfunc)
                return if (retryText.trimStart().startsWith("{"))
                    JSONObject(retryText)
                else
                    MibCrypto.decrypt(retryText, newSession.sessionKey)
            } finally {
                // Cleared even when login throws, so a later expiry can try again.
                inRelogin.set(false)
            }
        }

        // Reached when expiry was detected but another re-login held the flag.
        if (isSessionExpired) throw SessionExpiredException()

        return if (rawText.trimStart().startsWith("{")) JSONObject(rawText)
        else MibCrypto.decrypt(rawText, session.sessionKey)
    }

    /**
     * Only the payload is encrypted, with the session key. xxid and sfunc travel as plain form
     * fields.
     */
    private fun sendRequest(session: MibSession, data: JSONObject, sfunc: String): String {
        val encData = MibCrypto.encrypt(data, session.sessionKey)
        return post(
            FormBody.Builder()
                .add("xxid", session.xxid)
                .add("sfunc", sfunc)
                .add("data", encData)
                .build()
        )
    }

    /**
     * Each call makes a new nonce from the session's nonceGenerator and a new sodium value, so
     * every request carries its own nonce.
     */
    private fun baseData(session: MibSession, routePath: String): JSONObject = JSONObject().apply {
        put("nonce", MibNonce.generate(session.nonceGenerator))
        put("appId", session.appId)
        put("sodium", MibNonce.randomSodium())
        put("routePath", routePath)
        put("xxid", session.xxid)
    }

    /**
     * The reply is not checked. Only exceptions from doRequest or post reach the caller.
     */
    fun switchProfile(session: MibSession, profile: MibProfile) {
        val data = baseData(session, "P47").apply {
            put("profileType", profile.profileType)
            put("profileId", profile.profileId)
        }
        doRequest(session, data, "n")
    }

    /**
     * Sends one P47 request per profile, in list order, and appends accounts in that order. A
     * reply without success or without accountBalance skips that profile silently. An empty list
     * sends nothing and returns an empty list.
     */
    fun fetchAllProfiles(
        session: MibSession,
        profiles: List<MibProfile>,
        loginTag: String
    ): List<BankAccount> {
        val all = mutableListOf<BankAccount>()
        for (profile in profiles) {
            val data = baseData(session, "P47").apply {
                put("profileType", profile.profileType)
                put("profileId", profile.profileId)
            }
            val resp = doRequest(session, data, "n")
            if (!resp.optBoolean("success", false)) continue
            val accountBalanceArr = resp.optJSONArray("accountBalance") ?: continue
            for (i in 0 until accountBalanceArr.length()) {
                val obj = accountBalanceArr.getJSONObject(i)
                all.add(
                    BankAccount(
                        bank = "MIB",
                        profileName = profile.name,
                        profileType = profile.profileType,
                        productCode = profile.cifType,
                        accountNumber = obj.optString("accountNumber"),
                        accountBriefName = obj.optString("accountBriefName"),
                        currencyName = obj.optString("currencyName"),
                        accountTypeName = obj.optString("accountTypeName"),
                        availableBalance = obj.optString("availableBalance"),
                        currentBalance = obj.optString("currentBalance"),
                        blockedAmount = obj.optString("blockedAmount").absBlockedAmount(),
                        mvrBalance = obj.optString("mvrBalance"),
                        statusDesc = obj.optString("statusDesc"),
                        profileImageHash = profile.customerImage,
                        loginTag = loginTag,
                        profileId = profile.profileId
                    )
                )
            }
        }
        return all
    }

    /**
     * A missing operatingProfiles array gives an empty list, and missing fields become "" through
     * optString. A blank customerImage becomes null, so callers can test it before calling
     * fetchProfileImage.
     */
    private fun parseProfiles(loginResp: JSONObject): List<MibProfile> {
        val arr = loginResp.optJSONArray("operatingProfiles") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            MibProfile(
                profileId = obj.optString("profileId"),
                customerProfileId = obj.optString("customerProfileId"),
                annexId = obj.optString("annexId"),
                customerId = obj.optString("customerId"),
                name = obj.optString("name"),
                cifType = obj.optString("cifType"),
                profileType = obj.optString("profileType"),
                color = obj.optString("color"),
                customerImage = obj.optString("customerImage").takeIf { it.isNotBlank() }
            )
        }
    }

    /** P41: fetch the profile image by its hash → returns the image string or null */
    fun fetchProfileImage(session: MibSession, imageHash: String): String? {
        val data = baseData(session, "P41").apply { put("imageHash", imageHash) }
        val resp = doRequest(session, data, "n")
        if (!resp.optBoolean("success", false)) return null
        val img = resp.optString("profileImage")
        return img.takeIf { it.isNotBlank() }
    }

    /** P40: upload image as base64 → returns the new image hash (or customer image) or null */
    fun uploadProfileImage(session: MibSession, profile: MibProfile, imageBase64: String): String? {
        val data = baseData(session, "P40").apply {
            put("profileId", profile.profileId)
            put("profileImage", imageBase64)
        }
        val resp = doRequest(session, data, "n")
        if (!resp.optBoolean("success", false)) return null
        // imageHash is preferred when both are present. A blank value counts as absent.
        return resp.optString("imageHash").takeIf { it.isNotBlank() }
            ?: resp.optString("customerImage").takeIf { it.isNotBlank() }
    }

    /** P42: request deletion of the profile image */
    fun deleteProfileImage(session: MibSession, profile: MibProfile): Boolean {
        val data = baseData(session, "P42").apply {
            put("profileId", profile.profileId)
        }
        val resp = doRequest(session, data, "n")
        return resp.optBoolean("success", false)
    }

    private fun post(body: FormBody): String {
        val request = Request.Builder().url(BASE_URL).post(body).build()
        val response = client.newCall(request).execute()
        // 419 is mapped to SessionExpiredException so doRequest can re-login. Other 4xx codes
        // return their body as normal text. The response is closed before either throw.
        if (response.code == 419) { response.close(); throw SessionExpiredException() }
        // Any 5xx status becomes BankServerException, and its body is never read.
        if (response.code in 500..599) {
            response.close()
            throw BankServerException("MIB")
        }
        // Every other status, 4xx included, returns its body text for doRequest to parse or
        // decrypt. A null body throws.
        return response.body?.string() ?: throw IllegalStateException("Empty response body")
    }

    /**
     * Two rounds of hashing: pgf01 = SHA-256(passwordHash + userSalt), then SHA-256(clientSalt +
     * pgf01), both as uppercase hex. The order of concatenation is fixed, and swapping it gives a
     * different value.
     */
    private fun computePgf03(passwordHash: String, userSalt: String, clientSalt: String): String {
        val pgf01 = sha256Upper(passwordHash + userSalt)
        return sha256Upper(clientSalt + pgf01)
    }

    /**
     * Same output format as hashPassword: uppercase hex, two characters per byte.
     */
    private fun sha256Upper(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }

    private fun generateOtp(seed: String): String = Totp.generate(seed)

    /**
     * The id is kept per loginId, so the same id is reused on every later login for that user. A
     * new id is a fixed prefix plus 15 characters drawn from the 62-symbol alphabet, and it is
     * saved before it is returned.
     */
    private fun getOrCreateAppId(): String {
        credentialStore.loadMibAppId(loginId)?.let { return it }
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val id = "IOS17.2-" + (1..15).map { chars[secureRandom.nextInt(chars.length)] }.joinToString("")
        credentialStore.saveMibAppId(loginId, id)
        return id
    }

    /**
     * Picks each of the n characters on its own from 62 letters and digits. With n = 32 this gives
     * the 32-character client salt.
     */
    private fun randomAlpha(n: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..n).map { chars[secureRandom.nextInt(chars.length)] }.joinToString("")
    }
}
