package sh.sar.basedbank.stubs

import kotlin.math.abs
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for Ooredoo's M-Faisa wallet backend (superapp.ooredoo.mv/api/mfaisaa-bff/mfino/v1.1/web):
 * subscriber lookup, mobile login, history, recipient lookup, transfer with OTP and QR merchant
 * payment (shared gaps/endpoints.md #63-#71), on the state seeded from the "mfaisa" part of
 * bank-seed.json.
 *
 * What this server cannot know: the app encrypts the mobile numbers, the mPIN, the OTP and the
 * anti-replay timestamp (mdnId, userName, mobileNumber, mPin, rndValue, identifier,
 * authenticationValue) with M-Faisa's RSA public keys (api/mfaisa/MfaisaCrypto.kt). Only M-Faisa
 * holds the private keys; this server has none and never decrypts, so it can't check csValue (a
 * checksum over the encrypted timestamp) either. Where the real backend reads those fields, it
 * decides from state it holds instead:
 * - The subscriber lookup and the login stand for the wallet whose SIM is in this phone: the seed's
 *   "simInPhone", or the number a test puts in with [BankServer.mfaisaSim]. A number with no wallet
 *   is "not registered"; the wallet's own state gives no mPIN yet, activation pending and its KYC.
 * - An mPIN or transfer OTP is taken as the right one unless a test says the user entered a wrong
 *   one ([BankServer.mfaisaWrong]). The wallet's remaining PIN tries, the last-attempt warning and
 *   the lock that follow are real state; a right PIN restores the tries.
 * - A recipient lookup stands for the number a test says the user typed ([BankServer.mfaisaRecipient]);
 *   with none, or a number with no wallet, the recipient is not found.
 * The rest is read in clear and is real state: the loginExchangeKey it issued keys the wallet, and
 * the pocketId, amounts, "960"+msisdn in sourceDetails.MDNId, the recipient's MDNId, referenceId,
 * qrCodeId and merchantId decide what moves where.
 */
class MfaisaBank(seed: JSONObject) : Bank("MFAISA") {

    override val hosts = setOf("superapp.ooredoo.mv")

    private val timeoutSec = seed.optInt("sessionTimeoutSeconds", 240)
    private val wallets = seed.list("wallets")
    private val qrCodes = seed.list("qrCodes")

    // Test support, set through BankServer (see the top comment).
    var sim: String = seed.optString("simInPhone")
    var recipient: String? = null
    val wrong = HashSet<String>()

    private class Session(val key: String, val wallet: JSONObject) {
        var lastUsed = System.currentTimeMillis()
        var expired = false
    }

    /** A transfer or purchase waiting for its confirm call. */
    private class Pending(val wallet: JSONObject, val pocket: JSONObject, val to: JSONObject, val toPocket: JSONObject,
                          val amount: Double, val description: String, val purchase: Boolean)

    private val sessions = HashMap<String, Session>()
    private val pending = HashMap<String, Pending>()
    private var seq = 73100000L

    init {
        for (w in wallets) w.list("history").forEach { r ->
            r.put("trnDate", seededTime(r).fmt(DATE)).put("referenceId", next()).put("status", r.optString("status", "SUCCESS"))
                .put("transactionAmount", obj("amount" to r.getDouble("amount"), "currencyCode" to r.optString("currency", "MVR")))
                .put("typeSummaryString", JSONArray().put(r.getJSONObject("party")).toString())
        }
    }

    override fun handle(call: Call): MockResponse {
        if (call.method != "POST" || !call.path.startsWith(PREFIX)) return notFound()
        val path = call.path.removePrefix(PREFIX)
        if (path == "/fetchSubscriberByMDN") return subscriber()
        if (path == "/doMobileLogin") return login()
        val s = live(call.form["loginExchangeKey"])
            ?: return refuse("Your session has expired. Please log in again.", code = "SESSION_EXPIRED", value = "SESSION_EXPIRED")
        val form = try { JSONObject(call.form["formData"].orEmpty()) } catch (_: Exception) { JSONObject() }
        return when (path) {
            "/transactionInquiry/fetchSummary" -> history(s, form)
            "/Pocket/basicBeneDetails" -> beneficiary(s, form)
            "/initiateFTRequest" -> initiate(s, form, form.optString("MDNId").removePrefix("960"), purchase = false)
            "/confirmFTRequest" -> confirm(s, form, purchase = false)
            "/QRCodeUtility/fetchQRCodeById" -> qr(form)
            "/initiateNewBuy" -> initiate(s, form, form.optString("mobileNumber"), purchase = true)
            "/confirmNewBuy" -> confirm(s, form, purchase = true)
            else -> notFound()
        }
    }

    override fun expireSessions() = sessions.values.forEach { it.expired = true }

    // ── Subscriber lookup and login (#63, #64) ───────────────────────────────

    private fun subscriber(): MockResponse {
        val w = wallet(sim) ?: return jsonResponse(obj("success" to true, "message" to "Subscriber not found", "subscriberRegistered" to false))
        return jsonResponse(obj("success" to true, "message" to "Success", "subscriberRegistered" to true,
            "passwordCreated" to w.optBoolean("passwordCreated", true), "activationPending" to w.optBoolean("activationPending"),
            "kycStatus" to w.getString("kycStatus")))
    }

    private fun login(): MockResponse {
        val w = wallet(sim) ?: return refuse("Subscriber is not registered")
        if (!w.optBoolean("passwordCreated", true)) return refuse("Please set your mPIN first")
        val tries = w.optInt("pinTriesLeft", PIN_TRIES)
        if (tries <= 0) return refuse(LOCKED)
        if (wrong.remove("PIN")) {
            w.put("pinTriesLeft", tries - 1)
            return refuse(when (tries - 1) {
                0 -> LOCKED
                1 -> "Invalid mPIN. You have one more attempt before your wallet will lock."
                else -> "Invalid mPIN. You have ${tries - 1} attempts left."
            })
        }
        w.put("pinTriesLeft", PIN_TRIES)
        val s = Session(randomToken(32), w)
        sessions[s.key] = s
        val pockets = JSONArray(w.list("pockets").map { p ->
            obj("pocketId" to p.getString("pocketId"), "pocketType" to p.getString("pocketType"), "pocketValueType" to p.getString("pocketValueType"),
                "nickName" to p.getString("nickName"), "displayName" to p.getString("displayName"), "statusType" to p.getString("statusType"),
                "balanceAmount" to obj("currencyCode" to p.getString("currency"), "amount" to p.getDouble("balance")),
                "isDefaultPocket" to p.optBoolean("isDefaultPocket"), "isSecondaryPocket" to p.optBoolean("isSecondaryPocket"))
        })
        return jsonResponse(obj("success" to true, "message" to "Login successful", "kycStatus" to w.getString("kycStatus"),
            "loginExchangeKey" to s.key, "mobileLoginSessionTimeout" to timeoutSec.toString(), "suscriberId" to w.getString("subscriberId"),
            "pocketDetails" to JSONArray().put(obj("name" to w.getString("name"), "eMailId" to w.optString("email"),
                "mdnId" to "960" + w.getString("msisdn"), "roleId" to w.getString("roleId"), "walletId" to w.getString("walletId"),
                "offerId" to w.getString("offerId"), "pocketSummaryDetailsArrayDTO" to pockets))))
    }

    private fun live(key: String?): Session? {
        val s = sessions[key] ?: return null
        if (s.expired || System.currentTimeMillis() - s.lastUsed > timeoutSec * 1000L) { s.expired = true; return null }
        s.lastUsed = System.currentTimeMillis()
        return s
    }

    // ── History and recipient lookup (#65, #69) ──────────────────────────────

    /** The wallet's history, all pockets, newest first. */
    private fun history(s: Session, form: JSONObject): MockResponse {
        if (form.optString("actorRoleId") != s.wallet.getString("subscriberId")) return refuse("Invalid subscriber")
        val page = form.optString("pageNo").toIntOrNull() ?: 1
        val size = form.optString("recordSize").toIntOrNull() ?: 70
        val rows = s.wallet.list("history").drop((page - 1) * size).take(size)
        return jsonResponse(obj("success" to true, "transactionInquiryDTOList" to JSONArray(rows)))
    }

    private fun beneficiary(s: Session, form: JSONObject): MockResponse {
        if (form.optJSONObject("initiatorDetailsDTO")?.optString("initiatingRoleId") != s.wallet.getString("subscriberId")) {
            return refuse("Invalid subscriber")
        }
        val w = recipient?.let(::wallet) ?: return refuse("Beneficiary not found")
        val entries = JSONArray(w.list("pockets").map { p ->
            obj("name" to w.getString("name"), "MDNId" to "960" + w.getString("msisdn"), "walletId" to w.getString("walletId"),
                "actorId" to w.getString("subscriberId"), "pocketValueType" to p.getString("pocketValueType"), "pocketId" to p.getString("pocketId"))
        })
        return ok(obj("message" to "Success", "response" to JSONArray().put(entries)))
    }

    // ── Transfer and QR payment (#66-#68, #70, #71) ──────────────────────────

    private fun qr(form: JSONObject): MockResponse {
        val q = qrCodes.firstOrNull { it.getString("qrCodeId") == form.optString("qrCodeId") } ?: return refuse("QR code not found")
        val m = wallet(q.getString("merchant"))!!
        return ok(obj("response" to JSONArray().put(obj("qrCodeId" to q.getString("qrCodeId"), "customerId" to m.getString("subscriberId"),
            "commercialName" to q.getString("commercialName"), "mobileNumber" to m.getString("msisdn"),
            "currencyCode" to q.getString("currencyCode"), "txnAmount" to q.opt("txnAmount"), "status" to q.getString("status")))))
    }

    /** Both initiate calls: checks what the source pocket can pay and holds it until the confirm call. */
    private fun initiate(s: Session, form: JSONObject, toMsisdn: String, purchase: Boolean): MockResponse {
        val w = s.wallet
        val source = form.optJSONObject("sourceDetails") ?: JSONObject()
        val pocket = w.list("pockets").firstOrNull { it.getString("pocketId") == source.optString("pocketId") }
        val to = wallet(toMsisdn)?.takeIf { !purchase || (it.getString("subscriberId") == form.optString("merchantId") &&
            qrCodes.any { q -> q.getString("merchant") == toMsisdn && q.getString("status") == "Active" }) }
        val toPocket = to?.list("pockets")?.firstOrNull { it.getString("pocketValueType") == "EMONEY" }
        val amount = form.optString("transactionAmount").toDoubleOrNull() ?: 0.0
        val refusal = when {
            source.optString("MDNId") != "960" + w.getString("msisdn") -> "The source number is not this wallet's"
            pocket == null -> "Invalid source pocket"
            to == null || toPocket == null -> if (purchase) "Merchant not found" else "Beneficiary not found"
            to === w -> "You cannot send money to your own wallet"
            pocket.getString("currency") != form.optString("transactionCurrency") -> "Pay from a ${form.optString("transactionCurrency")} pocket"
            !(amount > 0) -> "Invalid amount"
            amount > pocket.getDouble("balance") -> "Insufficient balance"
            else -> null
        }
        if (refusal != null) return refuse(refusal)
        val ref = next()
        pending[ref] = Pending(w, pocket!!, to!!, toPocket!!, amount, form.optString("description"), purchase)
        val reply = obj("success" to true, "response" to JSONArray().put(obj("responseObject" to obj("referenceId" to ref))))
        // A transfer answers in an object and sends the sender an OTP; a purchase answers in the array envelope.
        return if (purchase) ok(reply.put("2FARequired", "NONE"))
        else jsonResponse(reply.put("message", "An OTP has been sent to your mobile number"))
    }

    private fun confirm(s: Session, form: JSONObject, purchase: Boolean): MockResponse {
        val ref = form.optString("referenceId")
        val p = pending[ref]?.takeIf { it.wallet === s.wallet && it.purchase == purchase } ?: return refuse("Invalid reference")
        // The OTP stays valid for another try after a wrong one.
        if (!purchase && wrong.remove("OTP")) return refuse("Invalid OTP. Please try again.", attribute = "OTP")
        pending.remove(ref)
        if (p.amount > p.pocket.getDouble("balance")) return refuse("Insufficient balance")
        val currency = p.pocket.getString("currency")
        val fromName = p.wallet.getString("name")
        val toName = if (purchase) qrCodes.first { it.getString("merchant") == p.to.getString("msisdn") }.getString("commercialName")
            else p.to.getString("name")
        val sourceMdn = "$fromName-960${p.wallet.getString("msisdn")}"
        post(p.wallet, p.pocket, -p.amount, if (purchase) "PURCHASE" else "SEND_MONEY", p.description,
            obj((if (purchase) "Merchant Name" else "Receiver Name") to toName), ref, sourceMdn)
        post(p.to, p.toPocket, p.amount, "RECEIVE_MONEY", p.description, obj("Sender Name" to fromName), ref, sourceMdn)
        return if (purchase) ok(obj("message" to "Payment successful"))
        else jsonResponse(obj("success" to true, "message" to "Money sent successfully"))
    }

    /** Moves [amount] into (or, negative, out of) a pocket, with the wallet's history row. */
    private fun post(w: JSONObject, pocket: JSONObject, amount: Double, type: String, narration: String, party: JSONObject,
                     ref: String, sourceMdn: String) {
        pocket.put("balance", pocket.getDouble("balance") + amount)
        w.prepend("history", obj("trnDate" to now().fmt(DATE), "trnType" to type, "status" to "SUCCESS",
            "transactionAmount" to obj("amount" to abs(amount), "currencyCode" to pocket.getString("currency")),
            "referenceId" to ref, "narrationString" to narration, "typeSummaryString" to JSONArray().put(party).toString(),
            "sourceMDN" to sourceMdn))
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun wallet(msisdn: String) = wallets.firstOrNull { it.getString("msisdn") == msisdn }

    /** The array envelope the BFF answers most calls in. */
    private fun ok(o: JSONObject) = jsonResponse(JSONArray().put(o.put("success", true)))

    /** Errors come as [{success:false, message, error[{errorMessage, errorCode, attributeName, attributeValue}]}]. */
    private fun refuse(message: String, code: String = "ERROR", attribute: String = "", value: String = "") = jsonResponse(
        JSONArray().put(obj("success" to false, "message" to message, "error" to JSONArray().put(
            obj("errorMessage" to message, "errorCode" to code, "attributeName" to attribute, "attributeValue" to value)))))

    private fun next() = (++seq).toString()

    private companion object {
        const val PREFIX = "/api/mfaisaa-bff/mfino/v1.1/web"
        const val DATE = "yyyy-MM-dd HH:mm:ss"
        const val PIN_TRIES = 3
        const val LOCKED = "Your M-Faisa wallet is locked after too many wrong mPIN attempts. Please visit an Ooredoo outlet."
    }
}
