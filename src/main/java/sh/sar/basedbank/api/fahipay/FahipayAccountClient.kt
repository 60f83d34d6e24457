/*
 * Reads the signed-in user's Fahipay profile and wallet balance, then turns them into a
 * BankAccount. fetchProfile and fetchBalance each send a GET through the shared OkHttp client with
 * headers from auth, read the whole body, close the response, and throw BankServerException on a
 * 5xx status before parsing. buildAccount makes no network call and only maps values it is given,
 * so callers fetch the profile and balance first and pass the results in.
 */
package sh.sar.basedbank.api.fahipay

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException

class FahipayAccountClient {

    private val BASE_URL = "https://fahipay.mv"
    private val UA = "okhttp/4.12.0"

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Adds the session's authid and __Secure-sess cookie to a request; both fetches go through
     * here, so session header changes belong in this one place.
     */
    private fun auth(builder: Request.Builder, session: FahipaySession): Request.Builder =
        builder
            .header("authid", session.authId)
            .header("Cookie", "__Secure-sess=${session.sessionCookie}")
            .header("content-type", "multipart/form-data")
            .header("User-Agent", UA)

    /**
     * Fetches the user profile.
     * @throws BankServerException on 5xx
     */
    fun fetchProfile(session: FahipaySession): FahipayUserProfile {
        val resp = client.newCall(
            auth(Request.Builder().url("$BASE_URL/actions/getprofile/?lang=en"), session).build()
        ).execute()
        val code = resp.code
        // The body is read before the status check, so a 5xx with a body still raises
        // BankServerException, while a missing body raises a plain Exception instead.
        val body = resp.body?.string() ?: throw Exception("Empty profile response")
        resp.close()
        if (code in 500..599) throw BankServerException("Fahipay")
        val json = JSONObject(body)
        // A missing "props" object becomes an empty one, so walletAccount falls back to "" and
        // linkedAccounts to "{}".
        val props = json.optJSONObject("props") ?: JSONObject()
        return FahipayUserProfile(
            fullName      = json.optString("fullname").trim(),
            email         = json.optString("email").trim(),
            mobile        = json.optString("mobile").trim(),
            nid           = json.optString("nid").trim(),
            profileId     = json.optString("profileID").trim(),
            walletAccount = props.optString("acc", ""),
            linkedAccounts = props.optJSONObject("accs")?.toString() ?: "{}"
        )
    }

    /**
     * Fetches the wallet balance. Returns 0.0 on error.
     * @throws BankServerException on 5xx
     */
    fun fetchBalance(session: FahipaySession): Double {
        val resp = client.newCall(
            auth(Request.Builder().url("$BASE_URL/actions/getbalance/?lang=en"), session).build()
        ).execute()
        val code = resp.code
        // A missing body returns 0.0 before the status is checked, so a 5xx without a body is not
        // reported as a server error.
        val body = resp.body?.string() ?: return 0.0
        resp.close()
        if (code in 500..599) throw BankServerException("Fahipay")
        // An error flag, a missing balance field and unparsable JSON all yield 0.0, so a failure
        // looks the same as an empty wallet to callers.
        return try {
            val json = JSONObject(body)
            if (json.optBoolean("error")) 0.0 else json.optDouble("balance", 0.0)
        } catch (_: Exception) { 0.0 }
    }

    /**
     * Builds a [BankAccount] from the profile and current balance.
     *
     * @param profile    User profile fetched from the API.
     * @param balance    Current wallet balance in MVR.
     * @param loginTag   Tag of the login this account belongs to.
     */
    fun buildAccount(profile: FahipayUserProfile, balance: Double, loginTag: String): BankAccount {
        // One balance fills the available, current and MVR fields, and blockedAmount is fixed at
        // "0.00".
        return BankAccount(
            bank              = "FAHIPAY",
            profileName       = profile.fullName.ifBlank { "Fahipay" },
            profileType       = "FAHIPAY",
            accountNumber     = profile.walletAccount,
            accountBriefName  = "Fahipay Wallet",
            currencyName      = "MVR",
            accountTypeName   = "Digital Wallet",
            availableBalance  = "%.2f".format(Locale.US, balance),
            currentBalance    = "%.2f".format(Locale.US, balance),
            blockedAmount     = "0.00",
            mvrBalance        = "%.2f".format(Locale.US, balance),
            statusDesc        = "Active",
            profileImageHash  = null,
            loginTag          = loginTag,
            profileId         = profile.profileId
        )
    }
}
