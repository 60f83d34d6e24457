/*
 * Drives the BML client classes end to end against the local bank server, which @Before starts
 * ahead of each test. Most tests first call signIn, which logs in with a username, password and
 * TOTP seed, activates the first profile, and returns its session and accounts. That session is
 * then passed into every other client. Tests chain calls the way the app does: for example, a
 * transfer is initiated, then confirmed with a TOTP code, and its effects are read back through
 * balances, the receiver's history and notifications. BankServer.expire and BankServer.answer
 * change the server mid-test to check how the clients handle expired tokens and malformed or
 * failing answers.
 */
package sh.sar.basedbank.api.bml

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.Totp

/** The BML clients against the local bank server (stubs/), with the users of stubs/bank-seed.json. */
@RunWith(RobolectricTestRunner::class)
class BmlClientsTest {

    /**
     * Runs before every test. The expected balances in separate tests all start from 24500.00, so
     * each test relies on seeing the seed state rather than another test's changes.
     */
    @Before fun server() = BankServer.start()

    /**
     * Logs in, takes the first returned profile (the personal one for SHIFA, as the first test
     * shows) and activates it under the id bml_<user>. The cast throws ClassCastException if
     * activation asks for a business OTP instead, so this helper only suits profiles that activate
     * directly. Callers destructure the result into session and accounts.
     */
    private fun signIn(user: String = SHIFA, password: String = SHIFA_PW, seed: String = SHIFA_SEED): BmlActivationResult.Success {
        val flow = BmlLoginFlow()
        return flow.activateProfile(flow.login(user, password, seed)[0], "bml_$user") as BmlActivationResult.Success
    }

    /**
     * Finds an account by its number. first throws NoSuchElementException when nothing matches,
     * which fails the test with that error rather than a failed assertion.
     */
    private fun List<BankAccount>.number(n: String) = first { it.accountNumber == n }

    @Test
    fun loginActivatesPersonalThenBusinessProfileWithItsOtp() {
        // Login alone returns the profile list without activating anything. Each profile's type
        // and profileType pair decides which activation path follows.
        val flow = BmlLoginFlow()
        val profiles = flow.login(SHIFA, SHIFA_PW, SHIFA_SEED)
        assertEquals(listOf("Personal" to "default", "Business" to "business"), profiles.map { it.type to it.profileType })

        val personal = flow.activateProfile(profiles[0], "bml_$SHIFA") as BmlActivationResult.Success
        // Activation returns the accounts in a fixed order: two current accounts, then credit,
        // debit, prepaid and loan. That is six in all, the count the refresh test checks again.
        assertEquals(listOf("BML", "BML", "BML_CREDIT", "BML_DEBIT", "BML_PREPAID", "BML_LOAN"), personal.accounts.map { it.profileType })
        assertEquals(listOf("MVR", "USD"), personal.accounts.take(2).map { it.currencyName })
        // availableBalance and blockedAmount come back as two-decimal strings, not numbers, so
        // these comparisons are textual.
        assertEquals("24500.00", personal.accounts.number(SHIFA_MVR).availableBalance)
        assertEquals("250.00", personal.accounts.number(SHIFA_MVR).blockedAmount)

        // The business profile asks for an OTP on a channel first; a wrong code is refused.
        val needs = flow.activateProfile(profiles[1], "bml_$SHIFA") as BmlActivationResult.NeedsBusinessOtp
        assertEquals(listOf("sms", "email"), needs.channels.map { it.channel })
        // The OTP is requested on one of the offered channels before it is submitted, and the same
        // channel name goes into submitBusinessOtp.
        flow.requestBusinessOtp("sms")
        val refused = assertThrows(Exception::class.java) { flow.submitBusinessOtp("sms", wrong(SHIFA_SEED), profiles[1], "bml_$SHIFA") }
        assertEquals("Invalid OTP — please try again", refused.message)
        // The correct TOTP for the same seed unlocks the business profile. It returns a separate
        // session whose access token differs from the personal one and whose expiresAt lies in the
        // future.
        val (session, business) = flow.submitBusinessOtp("sms", Totp.generate(SHIFA_SEED), profiles[1], "bml_$SHIFA")
        assertEquals(listOf("7730000240011", "7730000240022"), business.map { it.accountNumber })
        assertTrue(session.accessToken != personal.session.accessToken && session.expiresAt > System.currentTimeMillis())

        // A user with one profile skips the picker.
        val other = BmlLoginFlow()
        val single = other.login(HASSAN, HASSAN_PW, HASSAN_SEED).single()
        // autoActivated marks the only profile, but activateProfile still has to be called to get
        // its three accounts.
        assertTrue(single.autoActivated)
        assertEquals(3, (other.activateProfile(single, "bml_$HASSAN") as BmlActivationResult.Success).accounts.size)
    }

    @Test
    fun wrongPasswordOrOtpIsRefused() {
        // A wrong password fails at login with one message. A correct password paired with another
        // user's seed passes that check, but its TOTP fails with a different message, so the two
        // errors can be told apart.
        val pw = assertThrows(Exception::class.java) { BmlLoginFlow().login(SHIFA, "wrong", SHIFA_SEED) }
        assertEquals("Login failed — check your username/password", pw.message)
        val otp = assertThrows(Exception::class.java) { BmlLoginFlow().login(SHIFA, SHIFA_PW, HASSAN_SEED) }
        assertEquals("OTP verification failed — check your OTP seed", otp.message)
    }

    @Test
    fun userInfoLoanHistoryCardStatementAndLimits() {
        val (session, accounts) = signIn()
        assertEquals("Aishath Shifa", BmlAccountClient().fetchUserInfo(session)!!.fullName)
        val loan = accounts.first { it.profileType == "BML_LOAN" }
        assertEquals("412500.00", loan.availableBalance)
        // The loan's availableBalance string and the detail's outstandingAmt number agree on
        // 412500. The 0.001 delta allows for double comparison.
        assertEquals(412500.0, BmlAccountClient().fetchLoanDetail(session, loan.internalId)!!.outstandingAmt, 0.001)

        val mvr = accounts.number(SHIFA_MVR)
        val history = BmlHistoryClient()
        // fetchAccountHistory takes page 1 and returns the rows paired with the page count. Debits
        // come back negative and credits positive.
        val (rows, pages) = history.fetchAccountHistory(session, mvr.internalId, mvr.accountBriefName, mvr.accountNumber, 1)
        assertEquals(1, pages)
        assertEquals(listOf("Transfer Debit", "Purchase", "Salary"), rows.map { it.description })
        assertEquals(listOf(-500.0, -742.5, 18000.0), rows.map { it.amount })
        // Pending history for the same account holds one row of -250.0, matching the 250.00
        // blockedAmount seen at activation.
        assertEquals(-250.0, history.fetchPendingHistory(session, mvr.internalId, "", mvr.accountNumber).single().amount, 0.001)

        val credit = accounts.first { it.profileType == "BML_CREDIT" }
        // The statement month is computed in UTC+5, two days before today, and formatted as
        // yyyyMM, so on the first two days of a month it names the previous month. The card
        // history splits its rows into statement, outstanding and unbilled lists.
        val month = LocalDate.now(ZoneOffset.ofHours(5)).minusDays(2).format(DateTimeFormatter.ofPattern("yyyyMM"))
        val card = history.fetchCardHistory(session, credit.internalId, "", credit.accountNumber, month)
        assertEquals(listOf("AMAZON MKTPLACE"), card.statement.map { it.description })
        assertEquals(listOf("NETFLIX.COM"), card.outstanding.map { it.description })
        assertEquals(listOf("SPOTIFY"), card.unbilled.map { it.description })

        // Foreign limits come back as two entries, debit first, then credit.
        assertEquals(listOf("Debit", "Credit"), BmlForeignLimitsClient().fetchForeignLimits(session).map { it.type })
    }

    @Test
    fun transferWithOtpMovesMoneyIntoHistoryAndNotifications() {
        val (session, accounts) = signIn()
        val from = accounts.number(SHIFA_MVR)
        // This user's only transfer OTP channel is a token, which is why the confirmation codes
        // below come from Totp.generate.
        assertEquals("token", BmlAccountClient().fetchTransferChannels(session).single().channel)
        // validateAccount resolves the destination number to its transfer type and owner name. The
        // returned trnType is passed unchanged to both transfer calls.
        val dest = BmlValidateClient().validateAccount(session, HASSAN_MVR)!!
        assertEquals("IAT" to "Hassan Rasheed", dest.trnType to dest.name)

        val client = BmlTransferClient()
        // initiateTransfer only reports acceptance as a Boolean. confirmTransfer repeats the same
        // source, destination, amount, type and currency together with the OTP, and returns a
        // result carrying success, errorMessage and reference.
        assertTrue(client.initiateTransfer(session, from.internalId, HASSAN_MVR, 1000.0, dest.trnType, "MVR"))
        val refused = client.confirmTransfer(session, from.internalId, HASSAN_MVR, 1000.0, dest.trnType, "MVR", wrong(SHIFA_SEED))
        assertEquals("Invalid OTP", refused.errorMessage)
        // The optional last argument is the remark. After the transfer the payer's balance drops
        // by the amount: 24500.00 - 1000.0 = 23500.00.
        val done = client.confirmTransfer(session, from.internalId, HASSAN_MVR, 1000.0, dest.trnType, "MVR", Totp.generate(SHIFA_SEED), "Rent")
        assertTrue(done.success && done.reference.startsWith("BLAZ"))
        assertEquals("23500.00", BmlAccountClient().fetchAccounts(session, "bml_$SHIFA").number(SHIFA_MVR).availableBalance)

        val (hassan, theirs) = signIn(HASSAN, HASSAN_PW, HASSAN_SEED)
        val to = theirs.number(HASSAN_MVR)
        assertEquals("9200.00", to.availableBalance)
        // The receiver's newest history row is the matching Transfer Credit of 1000.0. It carries
        // the same reference the payer got from confirmTransfer.
        val top = BmlHistoryClient().fetchAccountHistory(hassan, to.internalId, "", to.accountNumber, 1).first.first()
        assertEquals(Triple("Transfer Credit", 1000.0, done.reference), Triple(top.description, top.amount, top.reference))
        val notifications = BmlNotificationsClient()
        val received = notifications.fetchNotifications(hassan, HASSAN)
        // The transfer also leaves an unread notification at the head of the receiver's list.
        // markAllRead then flips every item to read.
        assertEquals("Funds received" to false, received.items[0].title to received.items[0].isRead)
        assertTrue(notifications.markAllRead(hassan))
        assertTrue(notifications.fetchNotifications(hassan, HASSAN).items.all { it.isRead })
    }

    @Test
    fun contactsAddAndDelete() {
        val (session, _) = signIn()
        val contacts = BmlContactsClient()
        // The seed holds two saved contacts. Saving the same account number a second time is
        // refused, even under a new nickname.
        assertEquals(listOf("Hassan", "Mariyam (MIB)"), contacts.fetchContacts(session, SHIFA).map { it.benefNickName })
        assertTrue(contacts.saveContact(session, "IAT", "7730000240011", "Shifa Biz"))
        assertFalse(contacts.saveContact(session, "IAT", "7730000240011", "Again"))
        val added = contacts.fetchContacts(session, SHIFA).last()
        // The saved contact's benefName is the account holder's name as the server resolves it,
        // while the nickname is the one supplied.
        assertEquals("Shifa Holdings Pvt Ltd" to "Shifa Biz", added.benefName to added.benefNickName)
        // benefNo carries a bml_ prefix that deleteContact does not take, so it is stripped first.
        // Deleting the same contact again returns false, and the list is back to two entries.
        assertTrue(contacts.deleteContact(session, added.benefNo.removePrefix("bml_")))
        assertFalse(contacts.deleteContact(session, added.benefNo.removePrefix("bml_")))
        assertEquals(2, contacts.fetchContacts(session, SHIFA).size)
    }

    @Test
    fun cardFreezeToggles() {
        val (session, accounts) = signIn()
        val debit = accounts.first { it.profileType == "BML_DEBIT" }
        val cards = BmlCardClient()
        // Freezing changes the card's statusDesc in the account list. A second freeze on an
        // already frozen card reports failure, while unfreeze reports success with its message.
        assertTrue(cards.setCardFreezeState(session, debit.internalId, "freeze").success)
        assertEquals("Block Plastic", BmlAccountClient().fetchAccounts(session, "").first { it.internalId == debit.internalId }.statusDesc)
        assertFalse(cards.setCardFreezeState(session, debit.internalId, "freeze").success)
        val back = cards.setCardFreezeState(session, debit.internalId, "unfreeze")
        assertEquals(true to "Card has been unfrozen", back.success to back.message)
    }

    @Test
    fun merchantQrLookupAndPayWithOtp() {
        val (session, accounts) = signIn()
        // The merchant page's transaction gives its QR once the provider is picked.
        val target = BmlMerchantTxnClient().fetchQrPayload("5882B41E75307681F9D691EF")
        val info = BmlQrPayClient().lookupPayRequest(session, target)
        assertEquals(Triple("SEAGULL CAFE", "Order 42, Male'", 86.5), Triple(info.merchantName, info.merchantAddress, info.amount))

        val from = accounts.number(SHIFA_MVR)
        val qr = BmlQrPayClient()
        // Payment runs in three steps on the same requestId, amount and currency:
        // preInitiatePayment, initiatePayment, then confirmPayment with the TOTP. The balance then
        // drops by the amount: 24500.00 - 86.50 = 24413.50.
        assertTrue(qr.preInitiatePayment(session, from.internalId, info.requestId, 86.5, info.currency))
        assertTrue(qr.initiatePayment(session, from.internalId, info.requestId, 86.5, info.currency))
        val paid = qr.confirmPayment(session, from.internalId, info.requestId, 86.5, info.currency, Totp.generate(SHIFA_SEED))
        assertEquals(Triple(true, "SEAGULL CAFE", "86.50"), Triple(paid.success, paid.merchant, paid.amount))
        assertEquals("24413.50", BmlAccountClient().fetchAccounts(session, "").number(SHIFA_MVR).availableBalance)
        // A paid request is gone.
        assertFalse(qr.initiatePayment(session, from.internalId, info.requestId, 86.5, info.currency))
    }

    @Test
    fun tapToPayTokensNeedTheOtpAndAnActiveCard() {
        val (session, accounts) = signIn()
        val credit = accounts.first { it.profileType == "BML_CREDIT" }
        // Tokens are fetched for the credit card with a current TOTP code. Three distinct
        // 16-character tokens are expected, each with service code 201.
        val tokens = BmlTapToPayClient().fetchTokens(session, credit.internalId, Totp.generate(SHIFA_SEED))
        assertEquals(3, tokens.map { it.token }.distinct().size)
        assertTrue(tokens.all { it.serviceCode == "201" && it.token.length == 16 })
        // Once the card is frozen through BmlCardClient, the same fetch throws with a frozen-card
        // message, so token fetching depends on the card's state.
        BmlCardClient().setCardFreezeState(session, credit.internalId, "freeze")
        val frozen = assertThrows(Exception::class.java) { BmlTapToPayClient().fetchTokens(session, credit.internalId, Totp.generate(SHIFA_SEED)) }
        assertEquals("This card is frozen", frozen.message)
    }

    @Test
    fun expiredTokenIsRefusedUntilRefreshed() {
        val (session, _) = signIn()
        // expire invalidates the BML access token on the server. Both clients then throw
        // AuthExpiredException rather than a generic error, so callers can tell an expired session
        // apart from other failures.
        BankServer.expire("BML")
        assertThrows(AuthExpiredException::class.java) { BmlAccountClient().fetchAccounts(session, "") }
        assertThrows(AuthExpiredException::class.java) { BmlForeignLimitsClient().fetchForeignLimits(session) }
        // refreshSession exchanges the refresh token for a new session with a different refresh
        // token. That new session again sees all six accounts, while the old refresh token is
        // rejected when used a second time.
        val fresh = BmlLoginFlow().refreshSession(session)
        assertTrue(fresh.refreshToken != session.refreshToken)
        assertEquals(6, BmlAccountClient().fetchAccounts(fresh, "").size)
        // A refresh token is used once.
        assertThrows(Exception::class.java) { BmlLoginFlow().refreshSession(session) }
    }

    @Test
    fun answersThatAreNotTheExpectedJson() {
        val (session, accounts) = signIn()
        val mvr = accounts.number(SHIFA_MVR)
        // Each BankServer.answer call replaces the server's answer for one path with the given
        // status and body, so the client call that follows sees exactly that answer.
        val api = "/internetbanking/api/mobile"
        val target = "https://ebanking.bankofmaldives.com.mv/qrpay/SEAGULL-CAFE"
        // The pay-request path ends with the QR target encoded as Base64 without padding, so the
        // override builds the same path the client requests. An HTML body with status 200 makes
        // the client throw the non-JSON message.
        BankServer.answer("$api/walletpayments/payrequest/" + Base64.getEncoder().withoutPadding().encodeToString(target.toByteArray()), 200, "<html>down</html>")
        assertEquals("Unexpected non-JSON response (HTTP 200)",
            assertThrows(Exception::class.java) { BmlQrPayClient().lookupPayRequest(session, target) }.message)
        BankServer.answer("$api/account/${mvr.internalId}/history/1", 200, """{"success":true}""")
        // JSON lacking the history fields yields no rows and zero pages rather than an error.
        assertEquals(0 to 0, BmlHistoryClient().fetchAccountHistory(session, mvr.internalId, "", "", 1).let { it.first.size to it.second })
        BankServer.answer("$api/transfer", 200, "maintenance")
        // A plain-text body makes initiateTransfer return false and confirmTransfer return a
        // result whose errorMessage is Parse error. Neither call throws.
        assertFalse(BmlTransferClient().initiateTransfer(session, mvr.internalId, HASSAN_MVR, 1.0, "IAT", "MVR"))
        assertEquals("Parse error", BmlTransferClient().confirmTransfer(session, mvr.internalId, HASSAN_MVR, 1.0, "IAT", "MVR", "1").errorMessage)
        BankServer.answer("$api/walletpayments/gettoken", 200, """{"code":0,"payload":[{"token":"4000"}]}""")
        // A token entry holding only a token field makes fetchTokens throw JSONException.
        assertThrows(org.json.JSONException::class.java) { BmlTapToPayClient().fetchTokens(session, "x", "1") }
        BankServer.answer("$api/dashboard", 503, "unavailable")
        // A 503 status on the dashboard path surfaces as BankServerException.
        assertThrows(BankServerException::class.java) { BmlAccountClient().fetchAccounts(session, "") }
        BankServer.answer("/api/v2/notifications", 200, "[]")
        // A bare JSON array on the notifications path gives an empty item list rather than an
        // error.
        assertEquals(0, BmlNotificationsClient().fetchNotifications(session, SHIFA).items.size)
    }

    /**
     * Builds a six-digit code that differs from the one Totp.generate gives at that moment. It
     * adds one, wraps at 1,000,000 and pads with zeros, so 999999 becomes 000000 and 012345
     * becomes 012346.
     */
    private fun wrong(seed: String) = ((Totp.generate(seed).toInt() + 1) % 1_000_000).toString().padStart(6, '0')

    companion object {
        // Credentials of the seed users. The seeds are only passed to Totp.generate, and the
        // account numbers pick accounts out of activation results.
        const val SHIFA = "aishath.shifa"
        const val SHIFA_PW = "Bml-Pass-01"
        const val SHIFA_SEED = "S4LSVDBRWCU37HWX"
        const val SHIFA_MVR = "7730000140011"
        const val HASSAN = "hassan.rasheed"
        const val HASSAN_PW = "Bml-Pass-02"
        const val HASSAN_SEED = "2X6HQAP5PA4RARQS"
        const val HASSAN_MVR = "7730000350011"
    }
}
