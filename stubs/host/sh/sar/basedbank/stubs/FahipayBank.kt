package sh.sar.basedbank.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for FahiPay's server (fahipay.mv): the app's login with an optional TOTP second step,
 * the wallet's profile, balance and activity, and the favourites pages (shared gaps/endpoints.md
 * #56-#62), on the state seeded from the "fahipay" part of bank-seed.json. The app has no FahiPay
 * payment call, so the wallets hold what the seed gives them.
 *
 * A login is carried by the __Secure-sess cookie set on the first call (#56); the data calls must
 * bring that cookie together with the authID it was given. An unknown or expired pair gets a 401
 * whose body is not JSON, which makes the app's profile fetch fail and log in again.
 */
class FahipayBank(seed: JSONObject) : Bank("FAHIPAY") {

    override val hosts = setOf("fahipay.mv")

    private val ttlMs = seed.optLong("sessionTtlSeconds", 1800) * 1000
    private val users = seed.list("users")

    private class Session(val id: String) {
        var user: JSONObject? = null
        var authId: String? = null        // null while the second factor is pending
        var since = System.currentTimeMillis()
        var expired = false
    }

    private val sessions = HashMap<String, Session>()
    private var seq = 52000

    init {
        users.flatMap { it.list("activity") }.forEach { it.put("transaction", "FP${next()}").put("date", seededTime(it).fmt(DATE)) }
    }

    override fun handle(call: Call): MockResponse {
        if (call.path !in LOGIN_PATHS) return data(call)
        val s = sessions[call.cookies["__Secure-sess"]] ?: Session(randomToken(48)).also { sessions[it.id] = it }
        val r = when (call.path) {
            "/api/app/login/" -> login(s, multipart(call))
            "/api/app/otp/" -> otp(s, multipart(call))
            else -> jsonResponse(obj("lang" to "en"))
        }
        return r.addHeader("Set-Cookie", "__Secure-sess=${s.id}; Path=/; Secure; HttpOnly")
    }

    override fun expireSessions() = sessions.values.forEach { it.expired = true }

    private fun login(s: Session, f: Map<String, String>): MockResponse {
        val u = users.firstOrNull { it.getString("idCard") == f["email"] && it.getString("password") == f["password"] }
            ?: return jsonResponse(obj("type" to "error", "msg" to "Invalid ID card or password"))
        s.user = u; s.authId = null; s.expired = false; s.since = System.currentTimeMillis()
        if (u.optString("otpSeed").isNotEmpty()) return jsonResponse(obj("type" to "success", "two_factor_required" to true, "authID" to ""))
        s.authId = randomToken(32)
        return jsonResponse(obj("type" to "success", "two_factor_required" to false, "authID" to s.authId))
    }

    private fun otp(s: Session, f: Map<String, String>): MockResponse {
        val u = s.user?.takeIf { s.authId == null } ?: return jsonResponse(obj("type" to "error", "msg" to "Please log in first"))
        if (f["channel"] != "totp" || !totpOk(u.getString("otpSeed"), f["code"])) {
            return jsonResponse(obj("type" to "error", "msg" to "Invalid verification code"))
        }
        s.authId = randomToken(32)
        s.since = System.currentTimeMillis()
        return jsonResponse(obj("type" to "success", "authID" to s.authId))
    }

    private fun data(c: Call): MockResponse {
        val s = sessions[c.cookies["__Secure-sess"]]
            ?.takeIf { it.authId != null && it.authId == c.header("authid") }
            ?: return MockResponse().setResponseCode(401).setBody("Unauthorized")
        if (s.expired || System.currentTimeMillis() - s.since > ttlMs) {
            s.expired = true
            return MockResponse().setResponseCode(401).setBody("Session expired")
        }
        val u = s.user!!
        return when (c.path) {
            "/actions/getprofile/" -> jsonResponse(obj("fullname" to u.getString("fullname"), "email" to u.getString("email"),
                "mobile" to u.getString("mobile"), "nid" to u.getString("idCard"), "profileID" to u.getString("profileID"),
                "props" to obj("acc" to u.getString("wallet"), "accs" to u.optJSONObject("linkedAccounts"))))
            "/actions/getbalance/" -> jsonResponse(obj("error" to false, "balance" to u.getDouble("balance")))
            "/actions/activity/" -> {
                val rows = u.list("activity")
                val start = c.query["s"]?.toIntOrNull() ?: 0
                val size = c.query["l"]?.toIntOrNull() ?: 15
                jsonResponse(obj("total" to rows.size, "entries" to JSONArray(rows.drop(start).take(size))))
            }
            "/api/app/favs/" -> {
                val page = c.query["page"].orEmpty()
                jsonResponse(obj(page to (u.optJSONObject("favourites")?.optJSONObject(page) ?: JSONObject())))
            }
            else -> notFound()
        }
    }

    /** The app's hand-built multipart bodies: one part per field, each with its name in content-disposition. */
    private fun multipart(c: Call): Map<String, String> {
        val boundary = c.header("Content-Type")?.substringAfter("boundary=", "").orEmpty()
        if (boundary.isEmpty()) return emptyMap()
        return c.body.split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
    }

    private fun next() = (++seq).toString()

    private companion object {
        const val DATE = "yyyy-MM-dd HH:mm:ss"
        val LOGIN_PATHS = setOf("/api/app/lang/data/", "/api/app/login/", "/api/app/otp/")
    }
}
