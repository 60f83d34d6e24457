/*
 * Simulates a bank's web login, OAuth and mobile API over JSON state seeded at construction,
 * answering each request through handle, which routes by host and path. A web session is keyed by
 * the bml_session cookie, and each POST must echo its XSRF value. The session goes from password
 * to TOTP to profile choice, and a profile that lists OTP channels needs one more TOTP. authorize
 * then turns the chosen profile into a single-use code, which the token endpoint exchanges for an
 * access and refresh token after a PKCE S256, Device-ID and redirect check. Mobile and app calls
 * pass through authorized, which answers 401 for unknown tokens and 419 for expired ones, and the
 * handlers change the seeded account, contact and notification objects in place. Transfers, QR
 * payments and wallet token requests take several calls: an earlier call stores a pending key on
 * the token, and only a later call with the same key and a valid TOTP completes it.
 */
package sh.sar.basedbank.stubs

import java.net.URLDecoder
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.Base64
import kotlin.math.abs
import kotlin.math.max
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for Bank of Maldives' servers: the internet-banking web login and its OAuth
 * (www.bankofmaldives.com.mv/internetbanking/web, /oauth), the mobile API behind it (/api/mobile),
 * app.bankofmaldives.com.mv (foreign limits, notifications) and api.merchants.bankofmaldives.com.mv
 * (merchant QR transactions). Only what the app's api/bml clients call and read (shared
 * gaps/endpoints.md #1-#39), on the state seeded from the "bml" part of bank-seed.json.
 */
class BmlBank(seed: JSONObject) : Bank("BML") {

    override val hosts = setOf("www.bankofmaldives.com.mv", "app.bankofmaldives.com.mv", "api.merchants.bankofmaldives.com.mv")

    private val base = "https://www.bankofmaldives.com.mv/internetbanking"
    private val clientId = seed.getString("clientId")
    private val ttlMs = seed.optLong("tokenTtlSeconds", 900) * 1000
    private val users = seed.list("users")
    private val merchants = seed.list("merchants")
    private val merchantTxns = seed.list("merchantTransactions")

    /** One web login, carried across its steps by the bml_session cookie. */
    private class Web(val id: String, var xsrf: String) {
        var user: JSONObject? = null
        var verified = false
        var profile: JSONObject? = null
        var pending: JSONObject? = null   // a business profile waiting for its OTP
        var channel: String? = null       // where that OTP was asked to go
    }

    /** What an auth code, access token or refresh token stands for. */
    private class Grant(val user: JSONObject, val profile: JSONObject, val deviceId: String,
                        val challenge: String = "", val redirect: String = "")

    private class Token(val grant: Grant, val expiresAt: Long) {
        var expired = false
        var transfer: String? = null                 // the initiated transfer waiting for its OTP
        val otpSent = HashSet<String>()              // QR payments and token requests told to expect an OTP
        val user get() = grant.user
        val profile get() = grant.profile
    }

    private class Owned(val user: JSONObject, val profile: JSONObject, val account: JSONObject)

    private val webs = HashMap<String, Web>()
    private val codes = HashMap<String, Grant>()
    private val tokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Grant>()
    private val payRequests = HashMap<String, JSONObject>()
    private val accounts = users.flatMap { u ->
        u.list("profiles").flatMap { p -> p.list("accounts").map { Owned(u, p, it) } }
    }
    private var seq = 14000

    init {
        for (a in accounts.map { it.account }) {
            a.list("history").forEach { r ->
                val t = seededTime(r)
                r.put("id", next()).put("bookingDate", t.fmt(ISO)).put("currency", a.getString("currency"))
                    .put("narrative1", narrative1(r.getString("description"), r.optString("narrative2"), t))
            }
            a.list("pending").forEach { it.put("LockedID", next()).put("FromDate", seededTime(it).fmt(ISO)) }
            a.list("statement").forEach { it.put("DateTime", seededTime(it).fmt("yyyy-MM-dd HH:mm:ss")) }
        }
        for (u in users) {
            u.list("notifications").forEach { it.put("id", next()).put("created_at", seededTime(it).fmt(NOTIFIED)) }
            u.list("profiles").flatMap { it.list("contacts") }.forEach { it.put("id", seq++).put("status", "S") }
        }
    }

    override fun handle(call: Call): MockResponse = when (call.host) {
        "app.bankofmaldives.com.mv" -> authorized(call) { appApi(call, it) }
        "api.merchants.bankofmaldives.com.mv" -> merchantTransaction(call)
        else -> {
            val p = call.path.removePrefix("/internetbanking")
            when {
                p.startsWith("/web/") -> web(call, p)
                p == "/oauth/authorize" -> authorize(call)
                p == "/oauth/token" -> token(call.form)
                p.startsWith("/api/mobile/") -> authorized(call) { api(call, it, p.removePrefix("/api/mobile")) }
                else -> notFound()
            }
        }
    }

    override fun expireSessions() = tokens.values.forEach { it.expired = true }

    override fun holder(account: String) = byNumber(account)?.let {
        BankServer.Holder(it.profile.getString("name"), account, it.account.getString("currency"), BIC)
    }

    override fun alias(alias: String) = users.firstOrNull { u -> listOf("mobile", "idcard", "email").any { u.optString(it) == alias } }
        ?.let { u -> holder(u.list("profiles")[0].list("accounts")[0].getString("account")) }

    override fun receive(account: String, amount: Double, currency: String, fromName: String, reference: String): Boolean {
        val to = byNumber(account) ?: return false
        post(to.account, amount, currency, row("Transfer Credit", fromName, "", reference))
        notify(to.user, "TRANSFER", "Funds received", "$currency ${money(amount)} received from $fromName.", obj("reference" to reference))
        return true
    }

    // ── Web login (#1-#9) ────────────────────────────────────────────────────

    private fun web(c: Call, p: String): MockResponse {
        val w = webs[c.cookies["bml_session"]] ?: Web(randomToken(40), randomToken(40)).also { webs[it.id] = it }
        // As in Laravel, a POST must echo the XSRF-TOKEN cookie's value back.
        val r = if (c.method == "POST" && c.header("X-XSRF-TOKEN") != w.xsrf) {
            jsonResponse(obj("message" to "CSRF token mismatch."), 419)
        } else when {
            p == "/web/login" && c.method == "GET" -> { w.user = null; w.verified = false; page("Auth/Login", JSONObject()) }
            p == "/web/login" -> signIn(c, w)
            p == "/web/login/2fa" -> secondFactor(c, w)
            p == "/web/profile" -> profiles(w)
            p == "/web/profile/2fa/business" -> businessOtp(c, w)
            p.startsWith("/web/profile/") -> activate(w, p.removePrefix("/web/profile/"))
            else -> redirect("$base/web/login")
        }
        return r.addHeader("Set-Cookie", "bml_session=${w.id}; Path=/; Secure; HttpOnly")
            .addHeader("Set-Cookie", "XSRF-TOKEN=${w.xsrf}; Path=/; Secure")
    }

    private fun signIn(c: Call, w: Web): MockResponse {
        val u = users.firstOrNull { it.getString("username") == c.json.optString("username") }
            ?.takeIf { it.getString("password") == c.json.optString("password") }
            ?: return jsonResponse(obj("message" to "These credentials do not match our records."), 422)
        w.user = u; w.verified = false; w.profile = null
        return redirect("$base/web/login/2fa")
    }

    private fun secondFactor(c: Call, w: Web): MockResponse {
        val u = w.user ?: return redirect("$base/web/login")
        if (c.method == "GET") {
            w.xsrf = randomToken(40)   // the session is regenerated once the password is through
            return page("Auth/TwoFactor", JSONObject())
        }
        if (!totpOk(u.getString("otpSeed"), c.json.optString("code"))) {
            return jsonResponse(obj("message" to "The provided two factor authentication code was invalid."), 422)
        }
        w.verified = true
        return redirect("$base/web/profile")
    }

    private fun profiles(w: Web): MockResponse {
        val u = w.user?.takeIf { w.verified } ?: return redirect("$base/web/login")
        val ps = u.list("profiles")
        // With one profile the bank skips the picker and selects it.
        if (ps.size == 1) { w.profile = ps[0]; return redirect("$base/web/dashboard") }
        return page("Profile/Index", obj("profiles" to JSONArray(ps.map {
            obj("profile_id" to it.getString("id"), "name" to it.getString("name"), "type" to it.getString("type"),
                "profile" to obj("profile_type" to it.getString("profileType")))
        })))
    }

    private fun activate(w: Web, id: String): MockResponse {
        val u = w.user?.takeIf { w.verified } ?: return redirect("$base/web/login")
        val p = u.list("profiles").firstOrNull { it.getString("id") == id } ?: return notFound()
        if (p.has("otpChannels")) {
            w.pending = p; w.channel = null
            return redirect("$base/web/profile/2fa/business")
        }
        w.profile = p
        return redirect("$base/web/dashboard")
    }

    private fun businessOtp(c: Call, w: Web): MockResponse {
        val p = w.pending ?: return redirect("$base/web/profile")
        if (c.method == "GET") return page("Profile/BusinessTwoFactor", obj("channels" to p.getJSONArray("otpChannels")))
        val back = redirect("$base/web/profile/2fa/business")
        val channel = c.json.optString("channel")
        val code = c.json.optString("code")
        if (p.list("otpChannels").none { it.getString("channel") == channel }) {
            return jsonResponse(obj("message" to "The selected channel is invalid."), 422)
        }
        // An empty code asks for the OTP. Nothing is sent from here: the code is the user's TOTP.
        if (code.isBlank()) { w.channel = channel; return back }
        if (channel != w.channel || !totpOk(w.user!!.getString("otpSeed"), code)) return back
        w.profile = p; w.pending = null
        return redirect("$base/web/redirect")
    }

    private fun page(component: String, props: JSONObject) = htmlResponse(
        "<!DOCTYPE html><html><body><div id=\"app\" data-page=\"" +
            htmlEscape(obj("component" to component, "props" to props).toString()) + "\"></div></body></html>"
    )

    // ── OAuth (#10-#12) ──────────────────────────────────────────────────────

    private fun authorize(c: Call): MockResponse {
        val w = webs[c.cookies["bml_session"]]
        val profile = w?.profile ?: return redirect("$base/web/login")
        val q = c.query
        if (q["client_id"] != clientId || q["response_type"] != "code" || q["code_challenge_method"] != "S256") {
            return jsonResponse(obj("error" to "invalid_request"), 400)
        }
        val code = randomToken(40)
        codes[code] = Grant(w.user!!, profile, q["Device-ID"].orEmpty(), q["code_challenge"].orEmpty(), q["redirect_uri"].orEmpty())
        return redirect("${q["redirect_uri"]}?code=$code&state=${q["state"].orEmpty()}")
    }

    private fun token(f: Map<String, String>): MockResponse {
        if (f["client_id"] != clientId) return jsonResponse(obj("error" to "invalid_client"), 401)
        val g = when (f["grant_type"]) {
            // PKCE: the verifier must hash to the challenge the authorize call carried.
            "authorization_code" -> codes.remove(f["code"])?.takeIf {
                s256(f["code_verifier"].orEmpty()) == it.challenge && it.deviceId == f["Device-ID"] && it.redirect == f["redirect_uri"]
            }
            "refresh_token" -> refreshTokens.remove(f["refresh_token"])?.takeIf { it.deviceId == f["Device-ID"] }
            else -> null
        } ?: return jsonResponse(obj("error" to "invalid_grant"), 400)
        val access = randomToken(64)
        val refresh = randomToken(64)
        tokens[access] = Token(g, System.currentTimeMillis() + ttlMs)
        refreshTokens[refresh] = g
        return jsonResponse(obj("token_type" to "Bearer", "expires_in" to ttlMs / 1000, "access_token" to access, "refresh_token" to refresh))
    }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** 401 for a token the bank never issued, 419 for one that has expired. */
    private fun authorized(c: Call, block: (Token) -> MockResponse): MockResponse {
        val t = tokens[c.header("Authorization")?.removePrefix("Bearer ")]
            ?: return jsonResponse(obj("message" to "Unauthenticated."), 401)
        if (t.expired || System.currentTimeMillis() > t.expiresAt) {
            t.expired = true
            return jsonResponse(obj("message" to "Session expired."), 419)
        }
        return block(t)
    }

    // ── Mobile API (#13-#35) ─────────────────────────────────────────────────

    private fun api(c: Call, t: Token, p: String): MockResponse {
        val seg = p.trim('/').split('/')
        val get = c.method == "GET"
        return when {
            p == "/dashboard" -> ok(obj("dashboard" to JSONArray(t.profile.list("accounts").map(::dashboardItem))))
            p == "/profile" -> ok(obj("name" to t.profile.getString("name"), "type" to t.profile.getString("type")))
            p == "/userinfo" -> ok(obj("user" to userInfo(t.user)))
            p == "/transfer" && get -> ok(obj("transfer" to obj("otpChannel" to t.user.array("transferOtpChannels"))))
            p == "/transfer" -> transfer(t, c.json)
            seg[0] == "account" && seg.size == 2 -> loan(t, seg[1])
            seg[0] == "account" && seg.size == 4 && seg[2] == "history" -> history(t, seg[1], seg[3].toIntOrNull() ?: 1)
            p == "/card/statement" -> statement(t, c.json)
            p.startsWith("/history/pending/") -> own(t, seg.last())?.let { ok(it.array("pending")) } ?: fail("Account not found")
            p == "/contacts" && get -> ok(t.profile.array("contacts"))
            p == "/contacts" -> addContact(t, c.json)
            seg[0] == "contacts" && seg.size == 2 -> deleteContact(t, seg[1], c.json)
            p == "/services/card/freeze" -> freeze(t, c.json)
            p.startsWith("/walletpayments/payrequest/") -> payRequest(p.removePrefix("/walletpayments/payrequest/"))
            p == "/walletpayments/pay" -> pay(t, c.json)
            p == "/walletpayments/gettoken" -> walletTokens(t, c.json)
            p.startsWith("/validate/account/") -> validate(URLDecoder.decode(p.removePrefix("/validate/account/"), "UTF-8"))
            seg[0] == "favara" && seg.size == 4 -> BankServer.holder(seg[2])?.takeIf { it.bic == "MADVMVMV" }
                ?.let { jsonResponse(obj("success" to true, "account" to it.account, "name" to it.name, "agnt" to it.bic)) }
                ?: fail("Account not found")
            else -> notFound()
        }
    }

    private fun dashboardItem(a: JSONObject): JSONObject {
        val item = obj("id" to a.getString("id"), "account_type" to a.getString("type"), "account" to a.getString("account"),
            "product" to a.getString("product"), "alias" to a.optString("alias"), "currency" to a.getString("currency"),
            "account_status" to a.optString("status", "Active"))
        when (a.getString("type")) {
            "CASA" -> item.put("availableBalance", a.getDouble("available")).put("ledgerBalance", a.getDouble("ledger"))
                .put("lockedAmount", a.list("pending").sumOf { it.getDouble("LockedAmount") })
            "Card" -> item.put("product_code", a.getString("productCode")).put("prepaid_card", a.optBoolean("prepaid"))
                .put("account_visible", a.optBoolean("visible"))
                .put("cardBalance", obj("AvailableLimit" to a.getDouble("available"), "CurrentBalance" to a.getDouble("current")))
            "Loan" -> item.put("availableBalance", a.getDouble("available"))
        }
        return item
    }

    private fun userInfo(u: JSONObject) = obj("fullname" to u.getString("fullname"), "email" to u.getString("email"),
        "mobile_phone" to u.getString("mobile"), "customer_number" to u.getString("customerNumber"),
        "idcard" to u.getString("idcard"), "birthdate" to u.getString("birthdate"))

    private fun loan(t: Token, id: String): MockResponse {
        val a = own(t, id)?.takeIf { it.has("loan") } ?: return fail("Account not found")
        return ok(JSONObject(a.getJSONObject("loan").toString()).put("outstandingAmt", abs(a.getDouble("available"))))
    }

    private fun history(t: Token, id: String, page: Int): MockResponse {
        val rows = (own(t, id) ?: return fail("Account not found")).list("history")
        return ok(obj("totalPages" to max(1, (rows.size + PAGE - 1) / PAGE), "currentPage" to page,
            "history" to JSONArray(rows.drop((page - 1) * PAGE).take(PAGE))))
    }

    private fun statement(t: Token, b: JSONObject): MockResponse {
        val card = own(t, b.optString("card"))?.takeIf { it.getString("type") == "Card" } ?: return fail("Card not found")
        val month = b.optString("month")
        fun rows(kind: String) = JSONArray(card.list("statement").filter {
            it.getString("kind") == kind && (kind != "stmt" || it.getString("DateTime").take(7).replace("-", "") == month)
        })
        return ok(obj("cardstatement" to rows("stmt"), "outstanding" to obj("CardOutStdAuthDetails" to rows("auth")),
            "unbilled" to obj("CardUnbillTxnDetails" to rows("unbilled"))))
    }

    private fun transfer(t: Token, b: JSONObject): MockResponse {
        val from = own(t, b.optString("debitAccount"))?.takeIf { it.getString("type") != "Loan" } ?: return fail("Invalid debit account")
        val to = b.optString("creditAccount").trim()
        val amount = b.optDouble("debitAmount", 0.0)
        val currency = b.optString("currency", from.getString("currency"))
        val local = byNumber(to)
        refusal(from, amount, currency)?.let { return fail(it) }
        when {
            local?.account === from -> return fail("You cannot transfer to the same account")
            local == null && b.optString("transfertype") == "IAT" -> return fail("Invalid credit account")
        }
        // The code goes to one of the user's own channels, and only that channel's code confirms.
        val channel = b.optString("channel", "token")
        if (t.user.list("transferOtpChannels").none { it.getString("channel") == channel }) return fail("The selected channel is invalid.")
        val key = listOf(from.getString("id"), to, amount, currency, channel).joinToString("|")
        if (!b.has("otp")) {
            t.transfer = key
            return jsonResponse(obj("success" to true, "code" to 22, "message" to "OTP required", "payload" to null))
        }
        if (t.transfer != key) return fail("No transfer is waiting for this OTP")
        if (!totpOk(t.user.getString("otpSeed"), b.optString("otp"))) return fail("Invalid OTP", 3)
        t.transfer = null
        val ref = "BLAZ${next()}"
        val fromName = t.profile.getString("name")
        val toName = BankServer.holder(to)?.name ?: to
        post(from, -amount, currency, row("Transfer Debit", toName, to, ref, b.optString("remarks")))
        if (local != null) {
            post(local.account, amount, currency, row("Transfer Credit", fromName, from.getString("account"), ref, b.optString("remarks")))
            notify(local.user, "TRANSFER", "Funds received", "$currency ${money(amount)} received from $fromName.", obj("reference" to ref))
        } else {
            BankServer.sendOut(this, to, amount, currency, fromName, ref)
        }
        notify(t.user, "TRANSFER", "Funds transferred", "$currency ${money(amount)} sent to $toName ($to).",
            obj("reference" to ref, "from_account" to from.getString("account"), "to_account" to to))
        return ok(obj("reference" to ref, "timestamp" to now().fmt("yyyy-MM-dd HH:mm:ss")), "Transfer to $toName successful")
    }

    private fun addContact(t: Token, b: JSONObject): MockResponse {
        val account = b.optString("account").trim()
        val alias = b.optString("alias").trim()
        if (account.isEmpty() || alias.isEmpty()) return fail("The account and alias fields are required.")
        val list = t.profile.array("contacts")
        if (list.objects().any { it.getString("account") == account }) return fail("This contact already exists.")
        val h = BankServer.holder(account)
        val contact = obj("id" to seq++, "contact_type" to b.optString("contact_type"), "account" to account, "alias" to alias,
            "name" to b.optString("name").ifBlank { h?.name ?: alias },
            "currency" to b.optString("currency").ifBlank { h?.currency ?: "MVR" }, "swift" to b.optString("swift"), "status" to "S")
        list.put(contact)
        return ok(contact, "Contact saved")
    }

    private fun deleteContact(t: Token, id: String, b: JSONObject): MockResponse {
        if (b.optString("_method") != "delete") return jsonResponse(obj("message" to "Method not allowed."), 405)
        val list = t.profile.array("contacts")
        val i = list.objects().indexOfFirst { it.optInt("id").toString() == id }
        if (i < 0) return fail("Contact not found")
        list.remove(i)
        return ok(null, "Contact deleted")
    }

    private fun freeze(t: Token, b: JSONObject): MockResponse {
        val card = own(t, b.optString("card"))?.takeIf { it.getString("type") == "Card" } ?: return fail("Card not found")
        val freeze = when (b.optString("action")) { "freeze" -> true; "unfreeze" -> false; else -> return fail("Invalid action") }
        if (frozen(card) == freeze) return fail(if (freeze) "Card is already frozen" else "Card is not frozen", 2)
        card.put("status", if (freeze) FROZEN else "Active")
        val what = if (freeze) "frozen" else "unfrozen"
        notify(t.user, "CARD", "Card $what", "Your card ${card.getString("account")} has been $what.", obj("card" to card.getString("account")))
        return ok("Card has been $what")
    }

    // ── QR pay (#27-#30) and tap-to-pay tokens (#31-#33) ─────────────────────

    private fun payRequest(encoded: String): MockResponse {
        val target = try {
            String(Base64.getDecoder().decode(encoded.padEnd((encoded.length + 3) / 4 * 4, '=')))
        } catch (_: IllegalArgumentException) { "" }
        val m = merchants.firstOrNull { it.getString("target") == target } ?: return fail("Invalid or expired QR code", 404)
        val id = randomToken(32)
        payRequests[id] = m
        return ok(obj("narrative1" to m.getString("name"), "narrative2" to m.getString("street"), "narrative3" to m.getString("city"),
            "trxn_hash" to id, "amount" to money(m.getDouble("amount")), "currency" to m.getString("currency")))
    }

    private fun pay(t: Token, b: JSONObject): MockResponse {
        val requestId = b.optString("requestId")
        val m = payRequests[requestId] ?: return fail("Payment request not found", 404)
        val from = own(t, b.optString("debitAccount"))?.takeIf { it.getString("type") != "Loan" } ?: return fail("Invalid debit account")
        val amount = b.optDouble("amount", 0.0)
        val currency = b.optString("currency")
        val fixed = m.getDouble("amount")
        if (fixed > 0 && abs(amount - fixed) > 0.001) return fail("The amount must be ${money(fixed)}")
        if (currency != m.getString("currency")) return fail("Invalid currency")
        refusal(from, amount, currency)?.let { return fail(it) }
        // Three calls: approve (99), then ask for the OTP (22), then the OTP pays.
        val key = "$requestId|${from.getString("id")}|$amount"
        if (!b.has("channel")) return jsonResponse(obj("success" to true, "code" to 99, "message" to "Confirm the payment"))
        if (!b.has("otp")) { t.otpSent += key; return jsonResponse(obj("success" to true, "code" to 22, "message" to "OTP required")) }
        if (key !in t.otpSent) return fail("No payment is waiting for this OTP")
        if (!totpOk(t.user.getString("otpSeed"), b.optString("otp"))) return fail("Invalid OTP", 3)
        t.otpSent -= key
        payRequests.remove(requestId)
        val ref = "QR${next()}"
        val name = m.getString("name")
        post(from, -amount, currency, row("Purchase", name, m.getString("account"), ref))
        byNumber(m.getString("account"))?.let {
            post(it.account, amount, currency, row("Transfer Credit", t.profile.getString("name"), from.getString("account"), ref))
            notify(it.user, "PAYMENT", "Payment received", "$currency ${money(amount)} received by QR.", obj("reference" to ref))
        }
        notify(t.user, "PAYMENT", "QR payment", "$currency ${money(amount)} paid to $name.", obj("reference" to ref, "merchant" to name))
        return ok(obj("merchant" to name, "amount" to money(amount), "currency" to currency, "reference" to ref), "Payment successful")
    }

    private fun walletTokens(t: Token, b: JSONObject): MockResponse {
        val card = own(t, b.optString("cardid"))?.takeIf { it.getString("type") == "Card" } ?: return fail("Card not found")
        if (frozen(card)) return fail("This card is frozen", 2)
        val key = "token|${card.getString("id")}"
        if (!b.has("channel")) return jsonResponse(obj("success" to true, "code" to 99, "message" to "OTP required"))
        if (!b.has("otp")) { t.otpSent += key; return jsonResponse(obj("success" to true, "code" to 22, "message" to "OTP sent")) }
        if (key !in t.otpSent) return fail("No token request is waiting for this OTP")
        if (!totpOk(t.user.getString("otpSeed"), b.optString("otp"))) return fail("Invalid OTP", 3)
        t.otpSent -= key
        val expiry = now().plusYears(3).fmt("yyMM")
        val issued = JSONArray((1..b.optInt("quantity", 1).coerceIn(1, 5)).map {
            obj("token" to "4" + randomDigits(15), "expiry" to expiry, "app_code" to randomDigits(2), "service_code" to "201",
                "data" to randomDigits(10), "valid_until" to now().plusDays(1).fmt(ISO))
        })
        issued.objects().forEach { card.array("tokens").put(it) }
        return ok(issued)
    }

    private fun validate(input: String): MockResponse {
        byNumber(input)?.let {
            return ok(obj("trnType" to "IAT", "validationType" to "account", "account" to input,
                "name" to it.profile.getString("name"), "alias" to null, "currency" to it.account.getString("currency")))
        }
        val h = BankServer.alias(input) ?: return fail("Invalid account or alias", 404)
        return ok(obj("trnType" to if (h.bic == BIC) "IAT" else "DOT", "validationType" to "alias", "contact_name" to h.name,
            "currency" to h.currency, "CdtrAcct" to obj("Acct" to h.account, "FinInstnId" to h.bic)))
    }

    // ── app.bankofmaldives.com.mv (#36-#38), merchants (#39) ─────────────────

    private fun appApi(c: Call, t: Token): MockResponse = when (c.path) {
        "/api/v2/foreign-limits" -> ok(t.user.array("foreignLimits"))
        "/api/v2/notifications" -> {
            val group = c.query["group"] ?: "ALL"
            val page = c.query["page"]?.toIntOrNull() ?: 1
            val all = t.user.list("notifications").filter { group == "ALL" || it.getString("group") == group }
            jsonResponse(obj("success" to true, "total" to all.size, "payload" to JSONArray(all.drop((page - 1) * 20).take(20))))
        }
        "/api/v2/notifications/read" -> {
            if (c.json.optBoolean("all")) t.user.list("notifications").forEach { it.put("is_read", true) }
            ok(null)
        }
        else -> notFound()
    }

    private fun merchantTransaction(c: Call): MockResponse {
        val id = c.path.removePrefix("/transactions/").lowercase()
        val txn = merchantTxns.firstOrNull { it.getString("id") == id }
        if (c.method != "PATCH" || txn == null) return jsonResponse(obj("message" to "Transaction not found"), 404)
        listOf("activeBrowserId", "provider").forEach { k -> c.json.optString(k).takeIf { it.isNotEmpty() }?.let { txn.put(k, it) } }
        // The vendor's QR exists only once the page has picked a provider.
        val qr = txn.getString("target").takeIf { txn.optString("provider") == "bml_mpos" }
        return jsonResponse(obj("_id" to id, "status" to if (qr == null) "PENDING" else "QR_GENERATED", "vendorQrCode" to qr))
    }

    // ── State helpers ────────────────────────────────────────────────────────

    private fun own(t: Token, id: String) = t.profile.list("accounts").firstOrNull { it.getString("id") == id }

    private fun byNumber(n: String) = accounts.firstOrNull { it.account.getString("type") == "CASA" && it.account.getString("account") == n }

    private fun frozen(a: JSONObject) = a.optString("status") == FROZEN

    private fun refusal(from: JSONObject, amount: Double, currency: String) = when {
        !(amount > 0) -> "Invalid amount"
        frozen(from) -> "This card is frozen"
        BankServer.convert(amount, currency, from.getString("currency")) > from.getDouble("available") -> "Insufficient balance"
        else -> null
    }

    private fun narrative1(description: String, counterparty: String, t: ZonedDateTime) =
        if (description == "Purchase") t.fmt("dd-MM-yyyy HHmm") + " $counterparty" else t.fmt("dd-MM-yyyy HH-mm-ss")

    private fun row(description: String, counterparty: String, account: String, reference: String, remarks: String = ""): JSONObject {
        val t = now()
        return obj("id" to next(), "description" to description, "narrative1" to narrative1(description, counterparty, t),
            "narrative2" to counterparty, "narrative3" to remarks.ifBlank { account }, "bookingDate" to t.fmt(ISO), "reference" to reference)
    }

    /** Moves [amount] in [currency] into (or, negative, out of) an account or card, with its history row. */
    private fun post(a: JSONObject, amount: Double, currency: String, row: JSONObject) {
        val amt = BankServer.convert(amount, currency, a.getString("currency"))
        a.put("available", a.getDouble("available") + amt)
        if (a.getString("type") == "Card") {
            // A credit card's current balance is what is owed; the others hold money.
            val credit = a.optBoolean("visible") && !a.optBoolean("prepaid")
            a.put("current", a.getDouble("current") + if (credit) -amt else amt)
            a.prepend("statement", obj("kind" to "unbilled", "TranApprCode" to randomDigits(6), "DateTime" to now().fmt("yyyy-MM-dd HH:mm:ss"),
                "TranDesc" to row.getString("narrative2"), "BillingAmount" to amt, "BillingCcy" to a.getString("currency")))
        } else {
            a.put("ledger", a.getDouble("ledger") + amt)
            a.prepend("history", row.put("amount", amt).put("currency", a.getString("currency")))
        }
    }

    private fun notify(u: JSONObject, type: String, title: String, message: String, data: JSONObject) = u.prepend("notifications",
        obj("id" to next(), "group" to "TRANSACTIONS", "type" to type, "title" to title, "message" to message,
            "created_at" to now().fmt(NOTIFIED), "is_read" to false, "data" to data))

    private fun next() = (++seq).toString()

    private fun ok(payload: Any?, message: String = "Success") =
        jsonResponse(obj("success" to true, "code" to 0, "message" to message, "payload" to payload))

    private fun fail(message: String, code: Int = 1) = jsonResponse(obj("success" to false, "code" to code, "message" to message))

    private companion object {
        const val BIC = "MALBMVMV"
        const val FROZEN = "Block Plastic"
        const val PAGE = 10
        const val ISO = "yyyy-MM-dd'T'HH:mm:ssxxx"
        const val NOTIFIED = "yyyy-MM-dd'T'HH:mm:ss"
    }
}
