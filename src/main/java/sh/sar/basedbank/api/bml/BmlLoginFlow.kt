/*
 * Logs in to a bank's web banking over HTTP with one OkHttp client, whose per-instance cookie
 * store carries session cookies and the XSRF-TOKEN cookie from step to step. login must run first:
 * it creates the PKCE verifier, challenge and device ID, posts the credentials and then a TOTP
 * code, and stores the profile list in lastProfiles. activateProfile then selects a profile. When
 * a business OTP is required, the caller goes through requestBusinessOtp and then
 * submitBusinessOtp. Each successful path ends in doOAuthAndFetchAccounts, which trades an
 * authorization code for tokens and loads accounts; refreshSession later renews tokens from a
 * saved session.
 */
package sh.sar.basedbank.api.bml

import android.net.Uri
import android.os.Build
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.Totp

/**
 * Each instance holds the state of one login, and every public method blocks on OkHttp execute(),
 * so calls must follow the login order on the same instance.
 */
class BmlLoginFlow {

    private val BASE_URL       = "https://www.bankofmaldives.com.mv/internetbanking"
    private val CLIENT_ID      = "YOUR_CLIENT_ID"
    private val REDIRECT_URI   = "https://app.bankofmaldives.com.mv/oauth/mobile-callback"
    private val APP_USER_AGENT = "bml-mobile-banking/348 (${Build.MANUFACTURER}; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    private val APP_VERSION    = "2.1.44.348"
    private val WEB_USER_AGENT = "Mozilla/5.0 (Android ${Build.VERSION.RELEASE}; Mobile; rv:150.0) Gecko/150.0 Firefox/150.0"

    // In-memory cookie store — scoped to one login flow instance
    private val cookieStore = mutableMapOf<String, MutableList<Cookie>>()
    /**
     * Cookies are keyed by host alone, ignoring path, domain and expiry, and a new cookie replaces
     * any stored one with the same name, so xsrfToken always sees the latest XSRF-TOKEN.
     */
    private val cookieJar: CookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val key = url.host
            val stored = cookieStore.getOrPut(key) { mutableListOf() }
            cookies.forEach { c -> stored.removeAll { it.name == c.name }; stored.add(c) }
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            cookieStore[url.host] ?: emptyList()
    }

    /**
     * Redirects are not followed, so each step can treat a 302 as its success signal and read the
     * Location header itself.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .followRedirects(false)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // PKCE + device ID — regenerated per login flow
    private var codeVerifier  = ""
    /**
     * codeChallenge is the SHA-256 of codeVerifier: the authorize request sends the challenge and
     * the token request sends the verifier, so both must come from the same login call.
     */
    private var codeChallenge = ""
    /**
     * Sent on authorize and token requests and stored in the resulting BmlSession, which
     * refreshSession later reuses.
     */
    private var deviceId      = ""

    // Profiles discovered during login
    var lastProfiles: List<BmlProfile> = emptyList()
        /**
         * Set by login on both the parsed path and the single-profile 302 path.
         */
        private set

    // ── Public API ────────────────────────────────────────────────────────────

    /** Full login: credentials + TOTP OTP. Returns list of profiles on success. */
    fun login(username: String, password: String, otpSeed: String): List<BmlProfile> {
        // Regenerated on every login call, so reusing an instance starts with a fresh PKCE pair
        // and device ID.
        codeVerifier  = generateCodeVerifier()
        codeChallenge = generateCodeChallenge(codeVerifier)
        deviceId      = generateDeviceId()

        // 1. Warm-up GET to pick up cookies
        client.newCall(
            Request.Builder().url("$BASE_URL/web/login")
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().close()

        // The token comes from the cookie set by the warm-up GET; with no XSRF-TOKEN cookie the
        // flow stops before sending credentials.
        val xsrf = xsrfToken() ?: throw Exception("Could not fetch login page")

        // 2. POST credentials
        val credPayload = JSONObject().apply {
            // code is left empty here because the OTP goes in a separate request to the 2FA
            // endpoint.
            put("username", username); put("password", password); put("code", "")
        }.toString()
        // Only a 302 counts as accepted; any other status, 200 included, throws.
        client.newCall(
            Request.Builder().url("$BASE_URL/web/login")
                .post(credPayload.toRequestBody("application/json".toMediaType()))
                .header("X-XSRF-TOKEN", xsrf)
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            if (resp.code != 302) throw Exception("Login failed — check your username/password")
        }

        // 3. Warm-up GET for 2FA page
        client.newCall(
            Request.Builder().url("$BASE_URL/web/login/2fa")
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().close()

        // Falls back to the first token when the 2FA page sets no new XSRF cookie.
        val xsrf2    = xsrfToken() ?: xsrf
        // The OTP is computed locally from otpSeed by Totp.generate rather than typed by the user.
        val otpCode  = Totp.generate(otpSeed)
        val otpPayload = JSONObject().apply {
            put("code", otpCode); put("channel", "authenticator")
        }.toString()

        // 4. POST OTP
        val profilesHtml: String
        // As with the credentials step, anything other than a 302 is treated as a rejected code.
        client.newCall(
            Request.Builder().url("$BASE_URL/web/login/2fa")
                .post(otpPayload.toRequestBody("application/json".toMediaType()))
                .header("X-XSRF-TOKEN", xsrf2)
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            if (resp.code != 302) throw Exception("OTP verification failed — check your OTP seed")
        }

        // 5. GET profiles
        client.newCall(
            Request.Builder().url("$BASE_URL/web/profile")
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            profilesHtml = if (resp.code == 302) {
                // A redirect from the profile page is taken to mean there is nothing to choose:
                // one profile is built from the username and marked autoActivated, and login
                // returns directly from inside the use block.
                return listOf(BmlProfile(username, "Personal", "Profile", "default", autoActivated = true))
                    .also { lastProfiles = it }
            } else {
                // A missing body becomes an empty string, which parseProfiles turns into an empty
                // list rather than an error.
                resp.body?.string() ?: ""
            }
        }

        // A page that can't be parsed yields an empty list, not an exception, so callers must
        // handle zero profiles.
        return parseProfiles(profilesHtml).also { lastProfiles = it }
    }

    /**
     * Activate a single profile. Returns:
     * - [BmlActivationResult.Success] if no business OTP required.
     * - [BmlActivationResult.NeedsBusinessOtp] if business OTP needed.
     */
    fun activateProfile(profile: BmlProfile, loginTag: String): BmlActivationResult {
        // Auto-activated profiles skip the profile selection request and go straight to OAuth.
        if (profile.autoActivated) {
            val (session, accounts) = doOAuthAndFetchAccounts(loginTag, profile.name, profile.profileId)
            return BmlActivationResult.Success(session, accounts)
        }

        val xsrf = xsrfToken()
        val req = Request.Builder()
            .url("$BASE_URL/web/profile/${profile.profileId}")
            .header("User-Agent", WEB_USER_AGENT)
        // The XSRF header is added only if the cookie exists; the GET is sent either way.
        if (xsrf != null) req.header("X-XSRF-TOKEN", xsrf)

        val code: Int
        val location: String
        // Status and Location are copied out so the response is closed before any later call
        // reuses the client.
        client.newCall(req.build()).execute().use { resp ->
            code      = resp.code
            location  = resp.header("Location") ?: ""
        }
        when {
            // A redirect to the business 2FA page returns the available channels; the caller must
            // then call requestBusinessOtp and submitBusinessOtp.
            code == 302 && location.contains("/web/profile/2fa/business") ->
                return BmlActivationResult.NeedsBusinessOtp(fetchBusinessOtpChannels())

            // A 409, or a 302 to any other location, counts as success and continues to OAuth; for
            // example, 200 or 500 throws.
            code != 409 && code != 302 ->
                throw Exception("Profile activation failed (HTTP $code)")

            else -> Unit // success
        }

        val (session, accounts) = doOAuthAndFetchAccounts(loginTag, profile.name, profile.profileId)
        return BmlActivationResult.Success(session, accounts)
    }

    /**
     * Loads the business 2FA page and parses its channels; a missing body or unparseable page
     * gives an empty list.
     */
    private fun fetchBusinessOtpChannels(): List<BmlOtpChannel> {
        client.newCall(
            Request.Builder().url("$BASE_URL/web/profile/2fa/business")
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            return parseBusinessOtpChannels(resp.body?.string() ?: "")
        }
    }

    /** Request a business OTP to be sent to the given channel. */
    fun requestBusinessOtp(channel: String) {
        // Relies on the XSRF cookie picked up when fetchBusinessOtpChannels loaded the business
        // 2FA page.
        val xsrf = xsrfToken() ?: throw Exception("Session expired — please log in again")
        // An empty code with a channel is the request form; submitBusinessOtp sends the same shape
        // carrying the real code.
        val body = JSONObject().apply { put("code", ""); put("channel", channel) }.toString()
        client.newCall(
            Request.Builder().url("$BASE_URL/web/profile/2fa/business")
                .post(body.toRequestBody("application/json".toMediaType()))
                .header("X-XSRF-TOKEN", xsrf)
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            if (resp.code != 302) throw Exception("Failed to request OTP (HTTP ${resp.code})")
        }
    }

    /** Submit the business OTP code. On success, completes OAuth and returns session. */
    fun submitBusinessOtp(channel: String, code: String, profile: BmlProfile, loginTag: String): Pair<BmlSession, List<BankAccount>> {
        // Warm up
        client.newCall(
            Request.Builder().url("$BASE_URL/web/profile/2fa/business")
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().close()

        // Read after the warm-up GET so the freshest XSRF cookie is used.
        val xsrf = xsrfToken() ?: throw Exception("Session expired — please log in again")
        val body = JSONObject().apply { put("code", code); put("channel", channel) }.toString()

        client.newCall(
            Request.Builder().url("$BASE_URL/web/profile/2fa/business")
                .post(body.toRequestBody("application/json".toMediaType()))
                .header("X-XSRF-TOKEN", xsrf)
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            val status   = resp.code
            val location = resp.header("Location") ?: ""
            // Success is a 409 or a 302 whose Location contains /web/redirect; a 302 anywhere else
            // means a wrong code, and for example a 500 gives "verification failed (HTTP 500)".
            if (status != 409 && !(status == 302 && location.contains("/web/redirect"))) {
                if (status == 302) throw Exception("Invalid OTP — please try again")
                throw Exception("Business OTP verification failed (HTTP $status)")
            }
        }

        // Uses the PKCE pair and deviceId created by the earlier login call on this instance.
        return doOAuthAndFetchAccounts(loginTag, profile.name, profile.profileId)
    }

    /** Re-authenticate using a stored refresh token. Returns updated session. */
    fun refreshSession(session: BmlSession): BmlSession {
        // The device ID comes from the stored session rather than this instance's deviceId, so
        // refresh works on an instance that never ran login.
        val body = FormBody.Builder()
            .add("grant_type",     "refresh_token")
            .add("refresh_token",  session.refreshToken)
            .add("client_id",      CLIENT_ID)
            .add("Device-ID",      session.deviceId)
            .add("User-Agent",     APP_USER_AGENT)
            .add("x-app-version",  APP_VERSION)
            .build()
        // Sent through newBmlApiClient() instead of this instance's client.
        newBmlApiClient().newCall(
            Request.Builder().url("$BASE_URL/oauth/token").post(body)
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            val json = JSONObject(resp.body?.string() ?: throw Exception("Empty refresh response"))
            // A blank or missing access_token throws, whatever the HTTP status.
            val at = json.optString("access_token").takeIf { it.isNotBlank() }
                ?: throw Exception("Token refresh failed")
            // Keeps the old refresh token when the response omits a new one.
            val rt = json.optString("refresh_token", "").takeIf { it.isNotBlank() } ?: session.refreshToken
            // Stores absolute expiry in epoch milliseconds: expires_in 3600 gives now + 3,600,000,
            // while zero, negative or missing gives 0.
            val ex = json.optLong("expires_in", 0L).let { sec -> if (sec > 0) System.currentTimeMillis() + sec * 1000 else 0L }
            return BmlSession(at, session.deviceId, rt, ex)
        }
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    private fun doOAuthAndFetchAccounts(loginTag: String, profileName: String, profileId: String): Pair<BmlSession, List<BankAccount>> {
        // Each call draws a fresh state (16 random bytes, 22 base64url characters) and nonce (12
        // bytes, 16 characters) and sends the S256 challenge.
        val authUrl = HttpUrl.Builder()
            .scheme("https").host("www.bankofmaldives.com.mv")
            .addPathSegments("internetbanking/oauth/authorize")
            .addQueryParameter("redirect_uri",         REDIRECT_URI)
            .addQueryParameter("client_id",            CLIENT_ID)
            .addQueryParameter("response_type",        "code")
            .addQueryParameter("state",                randomUrlSafe(16))
            .addQueryParameter("nonce",                randomUrlSafe(12))
            .addQueryParameter("code_challenge",       codeChallenge)
            .addQueryParameter("code_challenge_method","S256")
            .addQueryParameter("Device-ID",            deviceId)
            .addQueryParameter("User-Agent",           APP_USER_AGENT)
            .addQueryParameter("x-app-version",        APP_VERSION)
            .build()

        // Read the auth code from the redirect's Location header
        var authCode: String? = null
        // Because redirects aren't followed, the authorization code is read from this response's
        // Location query instead of from the callback URL being loaded.
        client.newCall(
            Request.Builder().url(authUrl).header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            val location = resp.header("Location")
            if (location != null) {
                // A Location without a code parameter leaves authCode null, which is then reported
                // as a missing auth code.
                authCode = Uri.parse(location).getQueryParameter("code")
            }
        }
        val code = authCode ?: throw Exception("OAuth authorize did not return auth code")

        // code_verifier must match the codeChallenge sent on authorize, which only holds if login
        // ran earlier on this instance.
        val tokenBody = FormBody.Builder()
            .add("Device-ID",     deviceId)
            .add("code",          code)
            .add("grant_type",    "authorization_code")
            .add("User-Agent",    APP_USER_AGENT)
            .add("redirect_uri",  REDIRECT_URI)
            .add("code_verifier", codeVerifier)
            .add("client_id",     CLIENT_ID)
            .add("x-app-version", APP_VERSION)
            .build()

        client.newCall(
            Request.Builder().url("$BASE_URL/oauth/token")
                .post(tokenBody)
                .header("User-Agent", WEB_USER_AGENT).build()
        ).execute().use { resp ->
            val json = JSONObject(resp.body?.string() ?: throw Exception("Empty token response"))
            val at = json.optString("access_token").takeIf { it.isNotBlank() }
                ?: throw Exception("Token exchange failed")
            // Unlike refreshSession, a missing refresh_token is stored as an empty string.
            val rt = json.optString("refresh_token", "")
            val ex = json.optLong("expires_in", 0L).let { sec -> if (sec > 0) System.currentTimeMillis() + sec * 1000 else 0L }
            val session = BmlSession(at, deviceId, rt, ex)
            // Accounts are fetched with the new session before the token response is closed; a
            // failure there propagates and no session is returned.
            val accounts = BmlAccountClient().fetchAccounts(session, loginTag, profileName, profileId)
            return Pair(session, accounts)
        }
    }

    /**
     * Returns null when the page has no data-page attribute, which lets callers fall back to
     * parsing the body as raw JSON.
     */
    private fun extractInertiaJson(html: String): String? {
        // The page props live HTML-escaped in the data-page attribute. &amp; is replaced after
        // &quot;, so a doubly escaped "&amp;quot;" becomes "&quot;" and not a quote.
        val m = Regex("""data-page="([^"]+)"""").find(html) ?: return null
        // The capture stops at the first literal quote, so data-page="{&quot;props&quot;:{}}"
        // yields {"props":{}}.
        return m.groupValues[1]
            .replace("&quot;", "\"").replace("&amp;", "&")
            .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
    }

    private fun parseProfiles(html: String): List<BmlProfile> {
        // Any JSON or parsing error yields an empty list.
        return try {
            // Without a data-page attribute, the body itself is parsed as JSON.
            val pageJson = extractInertiaJson(html) ?: html
            val profiles = JSONObject(pageJson).optJSONObject("props")
                ?.optJSONArray("profiles") ?: return emptyList()
            (0 until profiles.length()).mapNotNull { i ->
                val prof = profiles.getJSONObject(i)
                // Entries without a nested profile object are dropped; profile_type defaults to
                // "default".
                val meta = prof.optJSONObject("profile") ?: return@mapNotNull null
                BmlProfile(
                    profileId   = prof.optString("profile_id"),
                    name        = prof.optString("name"),
                    type        = prof.optString("type"),
                    profileType = meta.optString("profile_type", "default"),
                )
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Uses the same data-page extraction and raw-JSON fallback as parseProfiles.
     */
    private fun parseBusinessOtpChannels(html: String): List<BmlOtpChannel> {
        return try {
            val pageJson = extractInertiaJson(html) ?: html
            val channels = JSONObject(pageJson).optJSONObject("props")
                ?.optJSONArray("channels") ?: return emptyList()
            (0 until channels.length()).map { i ->
                val c = channels.getJSONObject(i)
                // optString turns missing fields into empty strings, so no channel entry is
                // skipped.
                BmlOtpChannel(c.optString("channel"), c.optString("description"), c.optString("masked"))
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Looks only under the www host key, which matches every URL this flow calls; the cookie value
     * is returned as stored, without URL decoding.
     */
    private fun xsrfToken(): String? =
        cookieStore["www.bankofmaldives.com.mv"]?.firstOrNull { it.name == "XSRF-TOKEN" }?.value

    private fun generateCodeVerifier(): String {
        // 72 random bytes encode to 96 base64url characters, within PKCE's verifier length limits.
        val bytes = ByteArray(72); SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun generateCodeChallenge(verifier: String): String {
        // SHA-256 gives 32 bytes, which encode to a 43-character unpadded base64url challenge.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    private fun randomUrlSafe(byteCount: Int): String {
        // Creates a new SecureRandom for each call; output is unpadded base64url, safe for query
        // parameters.
        val b = ByteArray(byteCount); SecureRandom().nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    private fun generateDeviceId(): String {
        val b = ByteArray(8); SecureRandom().nextBytes(b)
        // 8 random bytes become 16 lowercase hex characters; %02x renders negative bytes as two
        // digits, for example -1 becomes "ff".
        return b.joinToString("") { "%02x".format(it) }
    }
}
