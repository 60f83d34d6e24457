/*
 * Exercises the FahiPay login flow, the account, history and contacts clients, and two carrier
 * number lookups against the local bank server started before each test. For a user with a second
 * factor, login is two steps: login reports twoFactorRequired, then verifyTotp returns the authID.
 * The flow's session cookie is read afterwards, and the authID and cookie together build the
 * FahipaySession that every other client takes. The same device UUID goes to both steps.
 */
package sh.sar.basedbank.api.fahipay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sh.sar.basedbank.api.dhiraagu.DhiraaguClient
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.Totp

/** The FahiPay clients and the carrier lookups its payments use, against the local bank server (stubs/). */
@RunWith(RobolectricTestRunner::class)
class FahipayClientsTest {

    @Before fun server() = BankServer.start()

    /**
     * One device UUID per test instance, sent with both the login and the TOTP verification of the
     * same flow.
     */
    private val device = FahipayLoginFlow.generateDeviceUuid()

    /** Logs in as the app does: the second factor when asked, then the session from authID and the cookie. */
    private fun signIn(): FahipaySession {
        val flow = FahipayLoginFlow()
        assertTrue(flow.login(SHIFA, SHIFA_PW, device).twoFactorRequired)
        // getSessionCookieValue is read after verifyTotp on the same flow. The !! fails the test
        // if the flow holds no cookie.
        return FahipaySession(flow.verifyTotp(Totp.generate(SHIFA_SEED), device), flow.getSessionCookieValue()!!)
    }

    @Test
    fun loginWithAndWithoutTheSecondFactor() {
        val flow = FahipayLoginFlow()
        assertEquals("Invalid ID card or password", assertThrows(Exception::class.java) { flow.login(SHIFA, "wrong", device) }.message)
        assertEquals(FahipayLoginStep(twoFactorRequired = true, authId = null), flow.login(SHIFA, SHIFA_PW, device))
        // Adds one to the current code and wraps at 1,000,000, giving a six-digit code that
        // differs from the valid one.
        val wrong = ((Totp.generate(SHIFA_SEED).toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        assertEquals("Invalid verification code", assertThrows(Exception::class.java) { flow.verifyTotp(wrong, device) }.message)
        val session = FahipaySession(flow.verifyTotp(Totp.generate(SHIFA_SEED), device), flow.getSessionCookieValue()!!)
        assertEquals("Aishath Shifa", FahipayAccountClient().fetchProfile(session).fullName)

        // Without 2FA the login answers the authID at once.
        val plain = FahipayLoginFlow()
        // For a user without a second factor, login returns the authId at once, so no verifyTotp
        // call is made.
        val step = plain.login("A100002", "Fahi-Pass-02", device)
        val hassan = FahipaySession(step.authId!!, plain.getSessionCookieValue()!!)
        assertEquals(240.0, FahipayAccountClient().fetchBalance(hassan), 0.001)
    }

    @Test
    @Config(qualifiers = "de-rDE")   // a locale whose decimal mark is a comma
    fun accountHistoryAndContacts() {
        val session = signIn()
        val client = FahipayAccountClient()
        val profile = client.fetchProfile(session)
        assertEquals(listOf("A100001", "7771001", "1002003001", """{"BML":"7730000140011"}"""),
            listOf(profile.nid, profile.mobile, profile.walletAccount, profile.linkedAccounts))
        val account = client.buildAccount(profile, client.fetchBalance(session), "fahipay_$SHIFA")
        assertEquals("1325.50" to "1002003001", account.availableBalance to account.accountNumber)

        // fetchHistory returns the rows together with the total count, with debits negative.
        // Passing 3 instead of 0 returns only the 1000.0 row of the four.
        val (rows, total) = FahipayHistoryClient().fetchHistory(session, "Fahipay Wallet", "1002003001", 0)
        assertEquals(4, total)
        assertEquals(Triple("Ooredoo Raastas", -50.0, "9771003"), Triple(rows[0].description, rows[0].amount, rows[0].counterpartyName))
        assertEquals(listOf(1000.0), FahipayHistoryClient().fetchHistory(session, "", "", 3).first.map { it.amount })

        // Only phone numbers are kept, a blank name shows the number, and an empty page adds no group.
        val groups = FahipayContactsClient().fetchContacts(session)
        assertEquals(listOf("Raastas" to listOf("Naseem", "Mariyam"), "Reload" to listOf("Hassan"), "Ooredoo Bill" to listOf("9771004")),
            groups.map { g -> g.label to g.contacts.map { it.benefNickName } })
    }

    @Test
    fun expiredSessionFailsTheProfileSoTheAppLogsInAgain() {
        val session = signIn()
        BankServer.expire("FAHIPAY")
        // After expire, fetchProfile throws JSONException and fetchBalance returns 0.0, not an
        // auth error. Only a fresh signIn recovers.
        assertThrows(org.json.JSONException::class.java) { FahipayAccountClient().fetchProfile(session) }
        assertEquals(0.0, FahipayAccountClient().fetchBalance(session), 0.0)
        assertEquals("Aishath Shifa", FahipayAccountClient().fetchProfile(signIn()).fullName)
    }

    @Test
    fun carrierLookups() {
        val ooredoo = OoredooClient()
        assertEquals(listOf(OoredooClient.CustType.PRE, OoredooClient.CustType.POST, OoredooClient.CustType.HYBRID, OoredooClient.CustType.UNSUPPORTED),
            listOf("9771003", "9771004", "9790100", "7771001").map { ooredoo.validateNumber(it) })
        val dhiraagu = DhiraaguClient()
        // A Dhiraagu result pairs the customer type with the subscriber name. 9771003, an Ooredoo
        // prepaid number above, is UNSUPPORTED here.
        assertEquals(DhiraaguClient.Result(DhiraaguClient.CustType.RELOAD, "Aishath Shifa"), dhiraagu.validateNumber("7771001"))
        assertEquals(DhiraaguClient.Result(DhiraaguClient.CustType.BILL_PAY, "Hassan Rasheed"), dhiraagu.validateNumber("7771002"))
        assertEquals(DhiraaguClient.CustType.UNSUPPORTED, dhiraagu.validateNumber("9771003").type)
    }

    companion object {
        const val SHIFA = "A100001"
        const val SHIFA_PW = "Fahi-Pass-01"
        const val SHIFA_SEED = "PBIDJP3DM5OQ3QUO"
    }
}
