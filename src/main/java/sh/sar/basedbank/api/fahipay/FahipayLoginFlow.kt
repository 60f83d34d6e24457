/*
 * Logs in to the Fahipay web API using one OkHttp client whose in-memory cookie jar keeps cookies
 * per host, so cookies set by earlier responses are sent on later requests. Call login first,
 * which primes the session with a GET before posting credentials. Then call verifyTotp when the
 * returned step says two-factor is required. After that, getSessionCookieValue reads the session
 * cookie, and setSessionCookie can preload a saved one. Both POSTs send a hand-built multipart
 * form with the same device fields and throw when the reply's type is not "success", using the
 * server's msg as the message when present.
 */
package sh.sar.basedbank.api.fahipay

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Handles the Fahipay 3-step authentication flow:
 * 1. POST /api/app/login/ → send email + password
 * 2. POST /api/app/otp/   → send TOTP code (if two_factor_required)
 * 3. Extract authID + session cookie for subsequent API calls
 */
class FahipayLoginFlow {

    private val BASE_URL = "https://fahipay.mv"
    private val UA_WEBVIEW = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/AP2A.240905.003; wv) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/129.0.6668.70 Mobile Safari/537.36"

    /**
     * Maps host to cookies, shared by the jar and the session-cookie helpers; it lives only as
     * long as this instance.
     */
    private val cookieStore = mutableMapOf<String, MutableList<Cookie>>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Replaces cookies by name, so if __Secure-sess=a is stored and a response sets
            // __Secure-sess=b, only b remains.
            cookieStore.getOrPut(url.host) { mutableListOf() }.also { list ->
                cookies.forEach { cookie ->
                    list.removeAll { it.name == cookie.name }
                    list.add(cookie)
                }
            }
        }
        // Returns every cookie stored for the exact host, without checking path or expiry.
        override fun loadForRequest(url: HttpUrl) = cookieStore[url.host] ?: emptyList()
    }

    /**
     * With redirects off, a redirect response is returned to the caller as-is instead of being
     * followed.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .followRedirects(false)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Pre-load a saved session cookie. */
    fun setSessionCookie(value: String) {
        // This must equal the host of BASE_URL, because loadForRequest looks cookies up by request
        // host.
        val domain = "fahipay.mv"
        cookieStore.getOrPut(domain) { mutableListOf() }.apply {
            removeAll { it.name == "__Secure-sess" }
            add(Cookie.Builder().domain(domain).name("__Secure-sess").value(value).secure().build())
        }
    }

    fun getSessionCookieValue(): String? {
        return cookieStore["fahipay.mv"]?.find { it.name == "__Secure-sess" }?.value
    }

    private fun initSession() {
        val initReq = Request.Builder()
            .url("$BASE_URL/api/app/lang/data/")
            .get()
            .header("User-Agent", UA_WEBVIEW)
            .build()
        // The body is discarded; the call matters only for any cookies it stores through the jar.
        client.newCall(initReq).execute().close()
    }

    /** Step 1: login → returns FahipayLoginStep */
    fun login(idCard: String, password: String, deviceUuid: String): FahipayLoginStep {
        initSession()

        val form = buildFormBody(
            "email" to idCard,
            "password" to password,
            "grant_type" to "auth_id",
            "lang" to "en",
            "version" to "2.0.0",
            "platform" to "BasedBank",
            *deviceParts(deviceUuid),
        )
        val req = Request.Builder()
            .url("$BASE_URL/api/app/login/")
            .post(form)
            .header("User-Agent", UA_WEBVIEW)
            .header("accept", "application/json")
            .build()

        val response = client.newCall(req).execute()
        // The body is read fully before close; a non-JSON body makes JSONObject throw.
        val json = JSONObject(response.body?.string() ?: throw Exception("Empty login response"))
        response.close()

        if (json.optString("type") != "success") {
            throw Exception(json.optString("msg", "Login failed — check your ID card and password"))
        }

        // A missing or blank authID becomes null here.
        val authId = json.optString("authID", "").ifBlank { null }
        return FahipayLoginStep(
            twoFactorRequired = json.optBoolean("two_factor_required", false),
            authId = authId,
        )
    }

    /** Step 2: verify TOTP → returns authID */
    fun verifyTotp(code: String, deviceUuid: String): String {
        val form = buildFormBody(
            "code" to code,
            "channel" to "totp",
            "action" to "login",
            "grant_type" to "auth_id",
            "lang" to "en",
            "version" to "2.0.0",
            "platform" to "BasedBank",
            *deviceParts(deviceUuid),
        )
        val req = Request.Builder()
            .url("$BASE_URL/api/app/otp/")
            .post(form)
            .header("User-Agent", UA_WEBVIEW)
            .header("accept", "application/json")
            .build()

        val response = client.newCall(req).execute()
        val json = JSONObject(response.body?.string() ?: throw Exception("Empty OTP response"))
        response.close()

        if (json.optString("type") != "success") {
            throw Exception(json.optString("msg", "OTP verification failed"))
        }

        // A missing or blank authID throws instead of returning an empty string.
        return json.optString("authID").ifBlank { null }
            ?: throw Exception("No authID in OTP response")
    }

    private fun deviceParts(deviceUuid: String) = arrayOf(
        "device[available]" to "true",
        "device[platform]" to "Android",
        "device[uuid]" to deviceUuid,
        "device[model]" to Build.MODEL,
        "device[manufacturer]" to Build.MANUFACTURER,
        "device[isVirtual]" to "false",
        "device[serial]" to "unknown",
    )

    /**
     * Build a multipart/form-data body.
     */
    private fun buildFormBody(vararg parts: Pair<String, String>): okhttp3.RequestBody {
        // A fresh random boundary is used for every body.
        val boundary = java.util.UUID.randomUUID().toString()
        val buf = okio.Buffer()
        for ((name, value) in parts) {
            val byteValue = value.toByteArray()
            buf.writeUtf8("--$boundary\r\n")
            buf.writeUtf8("content-disposition: form-data; name=\"$name\"\r\n")
            // The length is the UTF-8 byte count, so "é" counts as 2.
            buf.writeUtf8("Content-Length: ${byteValue.size}\r\n")
            buf.writeUtf8("\r\n")
            buf.write(byteValue)
            buf.writeUtf8("\r\n")
        }
        buf.writeUtf8("--$boundary--\r\n")
        // The body is built eagerly, so contentLength is known up front and writeTo writes the
        // same bytes each time it is called.
        val bytes = buf.readByteString()
        val contentType = "multipart/form-data; boundary=$boundary".toMediaType()
        return object : okhttp3.RequestBody() {
            override fun contentType() = contentType
            override fun contentLength() = bytes.size.toLong()
            override fun writeTo(sink: okio.BufferedSink) { sink.write(bytes) }
        }
    }

    companion object {
        fun generateDeviceUuid(): String {
            val bytes = ByteArray(8)
            java.security.SecureRandom().nextBytes(bytes)
            // Each byte becomes two lowercase hex digits; for example, byte -1 gives "ff", so the
            // result is always 16 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

}
