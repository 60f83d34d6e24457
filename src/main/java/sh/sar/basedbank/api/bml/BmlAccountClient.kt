/*
 * Calls the bank's mobile internet banking endpoints with a session and turns their JSON replies
 * into app models. Each method builds its request with bmlApiRequest and runs it on the one shared
 * client with a blocking execute, so every call waits for the full response. fetchAccounts and
 * checkProfile turn status 401 or 419 into AuthExpiredException and 5xx into BankServerException,
 * while fetchLoanDetail maps only 401 and 419. fetchUserInfo and fetchTransferChannels ignore the
 * status and fall back to null or an empty list on unusable data. fetchAccounts passes the body to
 * parseDashboard, which splits dashboard items into CASA, Card and Loan BankAccount entries.
 */
package sh.sar.basedbank.api.bml

import java.util.Locale
import org.json.JSONObject
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException

/**
 * Fetches BML accounts via the mobile dashboard API.
 * GET /internetbanking/api/mobile/dashboard — returns all account types (CASA, Card, Loan)
 */
class BmlAccountClient {

    /**
     * One client, built by newBmlApiClient, is reused for every request this instance makes.
     */
    private val client = newBmlApiClient()

    /**
     * loginTag, profileName and profileId are not sent to the server; they are copied onto each
     * BankAccount so callers can tell which login and profile an account came from.
     */
    fun fetchAccounts(session: BmlSession, loginTag: String, profileName: String = "Personal", profileId: String = ""): List<BankAccount> {
        val request = bmlApiRequest(session, "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/dashboard")
        val resp = client.newCall(request).execute()
        val code = resp.code
        val json = resp.body?.string()
        // The body is read into a string before the response is closed, because it cannot be read
        // after closing.
        resp.close()
        // The status is checked only after the body has been read, so an expired session still
        // throws even when a body is present.
        if (code == 401 || code == 419) throw AuthExpiredException()
        // Codes outside these ranges, such as 403 or 404, are not thrown; their body is parsed,
        // and a reply without "success": true gives an empty list.
        if (code in 500..599) throw BankServerException("BML")
        return if (json != null) parseDashboard(json, loginTag, profileName, profileId) else emptyList()
    }

    /**
     * Probes the profile endpoint to validate the session is still active.
     * Throws [AuthExpiredException] if unauthorised and [BankServerException] on a server error.
     */
    fun checkProfile(session: BmlSession) {
        // Only the status code is used; the body is never read.
        val request = bmlApiRequest(session, "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/profile")
        val resp = client.newCall(request).execute()
        val code = resp.code
        resp.close()
        if (code == 401 || code == 419) throw AuthExpiredException()
        if (code in 500..599) throw BankServerException("BML")
    }

    /** Fetches basic user info from the userinfo endpoint. Returns null if the response is missing or cannot be parsed. */
    fun fetchUserInfo(session: BmlSession): BmlUserInfo? {
        val request = bmlApiRequest(session, "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/userinfo")
        val resp = client.newCall(request).execute()
        // A response with no body returns null here, before any parsing.
        val json = resp.body?.string() ?: return null
        resp.close()
        return try {
            val root = JSONObject(json)
            // A reply whose "success" is false or missing counts as unusable and gives null rather
            // than an exception.
            if (!root.optBoolean("success")) return null
            val user = root.optJSONObject("payload")?.optJSONObject("user") ?: return null
            // optString gives "" for missing keys, so absent fields become empty strings rather
            // than null.
            BmlUserInfo(
                fullName = user.optString("fullname").trim(),
                email = user.optString("email").trim(),
                mobile = user.optString("mobile_phone").trim(),
                customerId = user.optString("customer_number").trim(),
                idCard = user.optString("idcard").trim(),
                birthdate = user.optString("birthdate").trim(),
            )
        } catch (_: Exception) { null }
    }

    /** Fetches detailed loan info for [internalId] (the [BankAccount.internalRef] of a Loan account). */
    fun fetchLoanDetail(session: BmlSession, internalId: String): BmlLoanDetail? {
        val request = bmlApiRequest(session, "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/account/$internalId")
        val resp = client.newCall(request).execute()
        val code = resp.code
        val json = resp.body?.string() ?: return null
        resp.close()
        // A 401 or 419 throws, but other failing codes only reach the JSON parsing below and
        // usually end as null.
        if (code == 401 || code == 419) throw AuthExpiredException()
        return try {
            val root = JSONObject(json)
            if (!root.optBoolean("success")) return null
            val p = root.optJSONObject("payload") ?: return null
            // Missing numbers default to 0.0, or 0 for the overdue count, so a sparse payload
            // still yields a detail object instead of null.
            BmlLoanDetail(
                loanAmount = p.optDouble("loanAmount", 0.0),
                outstandingAmt = p.optDouble("outstandingAmt", 0.0),
                repayAmount = p.optDouble("repayAmount", 0.0),
                intRate = p.optDouble("intRate", 0.0),
                loanStatus = p.optString("loanStatus"),
                startDate = p.optString("startDate"),
                endDate = p.optString("endDate"),
                noOfRepayOverdue = p.optInt("noOfRepayOverdue", 0),
                overdueAmount = p.optDouble("overdueAmount", 0.0),
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Fetches the list of OTP channels available for transfers. Returns an empty list if the response is missing or cannot be parsed. */
    fun fetchTransferChannels(session: BmlSession): List<BmlOtpChannel> {
        val request = bmlApiRequest(session, "https://www.bankofmaldives.com.mv/internetbanking/api/mobile/transfer")
        val resp = client.newCall(request).execute()
        // The response is closed on this early-return path too, since the close below is skipped.
        val json = resp.body?.string() ?: run {
            resp.close()
            return emptyList()
        }
        resp.close()
        return try {
            val root = JSONObject(json)
            if (!root.optBoolean("success")) return emptyList()
            // If "payload", "transfer" or "otpChannel" is missing, the result is an empty list.
            val channels = root.optJSONObject("payload")?.optJSONObject("transfer")?.optJSONArray("otpChannel") ?: return emptyList()
            (0 until channels.length()).map { i ->
                val c = channels.getJSONObject(i)
                BmlOtpChannel(
                    channel = c.optString("channel"),
                    description = c.optString("description"),
                    masked = c.optString("masked"),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Any JSON syntax error thrown here is not caught and propagates out of fetchAccounts.
     */
    private fun parseDashboard(json: String, loginTag: String, profileName: String, profileId: String): List<BankAccount> {
        val root = JSONObject(json)
        if (!root.optBoolean("success")) return emptyList()

        val payload = root.optJSONObject("payload") ?: return emptyList()
        val dashboard = payload.optJSONArray("dashboard") ?: return emptyList()

        val casa = mutableListOf<BankAccount>()
        val card = mutableListOf<BankAccount>()
        val loan = mutableListOf<BankAccount>()

        for (i in 0 until dashboard.length()) {
            val item = dashboard.getJSONObject(i)
            // When a key is missing, currency defaults to MVR, the type to CASA and the status to
            // Active, so a bare item is still listed as an active MVR CASA account.
            val currency = item.optString("currency", "MVR")
            val accountType = item.optString("account_type", "CASA")
            val productName = item.optString("product")
            val accountNumber = item.optString("account")
            val status = item.optString("account_status", "Active")
            val internalRef = item.optString("id", "")

            // Only "CASA", "Card" and "Loan" match, and the comparison is case-sensitive, so an
            // item with any other type, or with "card", is dropped.
            when (accountType) {
                "CASA" -> {
                    val availMvr = item.optDouble("availableBalance", 0.0)
                    val alias = item.optString("alias")
                    // Amounts are formatted with a "." whatever the device's locale, as the screens
                    // parse them back.
                    val availStr = String.format(Locale.US, "%.2f", availMvr)
                    val ledger = String.format(Locale.US, "%.2f", item.optDouble("ledgerBalance", 0.0))
                    val blocked = String.format(Locale.US, "%.2f", item.optDouble("lockedAmount", 0.0))
                    // mvrBalance holds the available balance only for MVR accounts; a USD account
                    // with 250.0 available gets "250.00" as availableBalance but "0.00" here.
                    val localBalanceMvr = if (currency == "MVR") String.format(Locale.US, "%.2f", availMvr) else "0.00"
                    casa += BankAccount(
                        bank = "BML",
                        profileName = profileName,
                        profileType = "BML",
                        accountNumber = accountNumber,
                        accountBriefName = alias,
                        currencyName = currency,
                        accountTypeName = productName,
                        availableBalance = availStr,
                        currentBalance = ledger,
                        blockedAmount = blocked,
                        mvrBalance = localBalanceMvr,
                        statusDesc = status,
                        profileImageHash = null,
                        loginTag = loginTag,
                        profileId = profileId,
                        internalId = internalRef,
                    )
                }

                "Card" -> {
                    // A card with both "prepaid_card" and "account_visible" set to true is
                    // BML_PREPAID, because the prepaid check comes first.
                    val isPrepaid = item.optBoolean("prepaid_card", false)
                    val cardProductCode = item.optString("product_code", "")
                    val cb = item.optJSONObject("cardBalance")
                    // When "cardBalance" is missing, both the limit and the balance fall back to
                    // 0.0 and format as "0.00".
                    val availLimit = cb?.optDouble("AvailableLimit", 0.0) ?: 0.0
                    val currentBal = cb?.optDouble("CurrentBalance", 0.0) ?: 0.0

                    val accountVisible = item.optBoolean("account_visible", false)
                    // With prepaid_card false, account_visible true gives BML_CREDIT, and false or
                    // missing gives BML_DEBIT.
                    val category = if (isPrepaid) "BML_PREPAID" else if (accountVisible) "BML_CREDIT" else "BML_DEBIT"
                    // A blank or missing alias falls back to the product name, so the card always
                    // shows a label if the product is set.
                    val displayAlias = item.optString("alias").ifBlank { productName }
                    val availStr = String.format(Locale.US, "%.2f", availLimit)
                    val balStr = String.format(Locale.US, "%.2f", currentBal)
                    // For cards, the MVR figure is the available limit rather than the current
                    // balance.
                    val localBalanceMvr = if (currency == "MVR") String.format(Locale.US, "%.2f", availLimit) else "0.00"

                    card += BankAccount(
                        bank = "BML",
                        profileName = profileName,
                        profileType = category,
                        productCode = cardProductCode,
                        accountNumber = accountNumber,
                        accountBriefName = displayAlias,
                        currencyName = currency,
                        accountTypeName = productName,
                        availableBalance = availStr,
                        currentBalance = balStr,
                        blockedAmount = "0.00",
                        mvrBalance = localBalanceMvr,
                        statusDesc = status,
                        profileImageHash = null,
                        loginTag = loginTag,
                        profileId = profileId,
                        internalId = internalRef,
                    )
                }

                "Loan" -> {
                    // The absolute value is taken, so a stored balance of -5000.5 becomes
                    // "5000.50" in both the available and current balance fields.
                    val outstandingMvr = kotlin.math.abs(item.optDouble("availableBalance", 0.0))
                    val alias = item.optString("alias")
                    val outstandingStr = String.format(Locale.US, "%.2f", outstandingMvr)

                    loan += BankAccount(
                        bank = "BML",
                        profileName = profileName,
                        profileType = "BML_LOAN",
                        accountNumber = accountNumber,
                        accountBriefName = alias,
                        currencyName = currency,
                        accountTypeName = productName,
                        availableBalance = outstandingStr,
                        currentBalance = outstandingStr,   // show outstanding amount
                        blockedAmount = "0.00",
                        mvrBalance = "0.00",
                        statusDesc = status,
                        profileImageHash = null,
                        loginTag = loginTag,
                        profileId = profileId,
                        internalId = internalRef,
                    )
                }
            }
        }

        // Accounts come back grouped as all CASA, then all Card, then all Loan, whatever order the
        // dashboard used; within each group the dashboard order is kept.
        return casa + card + loan
    }
}
