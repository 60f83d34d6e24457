/*
 * Exercises the M-Faisa login, history, transfer and QR payment clients against the local bank
 * server started before each test. signIn runs fetchSubscriber and then doMobileLogin on one
 * MfaisaLoginFlow, returning the session, profile and pockets the other clients take. The number,
 * PIN and OTP reach the server encrypted. So each test first tells the server which SIM or
 * recipient to assume, and whether the next PIN or OTP is wrong. It then checks balances and
 * history afterwards.
 */
package sh.sar.basedbank.api.mfaisa

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sh.sar.basedbank.stubs.BankServer

/**
 * The M-Faisa clients against the local bank server (stubs/). The server can't read the encrypted
 * number, PIN and OTP: the phone's SIM, the typed recipient and a wrong PIN/OTP are told to it
 * through BankServer.mfaisaSim / mfaisaRecipient / mfaisaWrong (MfaisaBank.kt).
 */
@RunWith(RobolectricTestRunner::class)
class MfaisaClientsTest {

    /**
     * A getter, so every flow and client gets the Robolectric application of the running test.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun server() = BankServer.start()

    /** The app's login: the subscriber check, then the mobile login. */
    private fun signIn(msisdn: String = NASEEM): MfaisaLoginResult {
        val flow = MfaisaLoginFlow(ctx)
        flow.fetchSubscriber(msisdn)
        // The subscriber check runs first on the same flow, then doMobileLogin uses the shared
        // PIN.
        return flow.doMobileLogin(msisdn, PIN)
    }

    /**
     * Picks the MVR e-money pocket. first throws if the login returned none.
     */
    private fun mvr(r: MfaisaLoginResult) = r.pockets.first { it.pocketValueType == "EMONEY" }

    @Test
    fun loginGivesTheWalletAndItsPockets() {
        val result = signIn()
        // loginExchangeKey is taken from the result itself, so only the other fields are compared
        // against fixed values.
        assertEquals(MfaisaSession(result.session.loginExchangeKey, 240, NASEEM, "61000311"), result.session)
        assertEquals("Ibrahim Naseem" to "W61000311", result.profile.name to result.profile.walletId)
        // buildAccounts turns the pockets into two accounts: the e-money pocket as MFAISA in MVR
        // and the PayPal pocket as MFAISA_PAYPAL in USD.
        val accounts = MfaisaAccountClient.buildAccounts(result, "mfaisa_$NASEEM")
        assertEquals(listOf(Triple("MFAISA", "MVR", "2450.00"), Triple("MFAISA_PAYPAL", "USD", "85.50")),
            accounts.map { Triple(it.profileType, it.currencyName, it.availableBalance) })
    }

    @Test
    fun historyMarksCreditsDebitsAndFailuresUntilTheSessionExpires() {
        val session = signIn().session
        val page = MfaisaHistoryClient().fetchHistory(session, "P61000311-1", "M-Faisa", 1)
        assertFalse(page.hasMore)
        // A failed row keeps its amount and gets · Failed appended to its description. Debits are
        // negative and the cash-in credit is positive.
        assertEquals(listOf(Triple("Purchase", -62.5, "Dhon Bakery"), Triple("Taxi · Failed", -40.0, "Mariyam Zahir"),
            Triple("Dinner", -150.0, "Mariyam Zahir"), Triple("Cash in", 1000.0, "Ooredoo Experience Centre")),
            page.transactions.map { Triple(it.description, it.amount, it.counterpartyName) })
        // With recordSize 2 the four rows no longer fit one page, so hasMore turns true.
        assertTrue(MfaisaHistoryClient().fetchHistory(session, "", "", 1, recordSize = 2).hasMore)

        BankServer.expire("MFAISA")
        // Once expired, the session fails with MfaisaSessionExpiredException rather than a generic
        // error.
        assertThrows(MfaisaSessionExpiredException::class.java) { MfaisaHistoryClient().fetchHistory(session, "", "", 1) }
    }

    @Test
    fun transferWithOtpMovesMoneyToTheOtherWallet() {
        val me = signIn()
        val client = MfaisaTransferClient.forContext(ctx)
        // Tells the server which number the next encrypted search carries. An unregistered number
        // throws MfaisaRecipientNotFoundException.
        BankServer.mfaisaRecipient("9790999")
        assertThrows(MfaisaRecipientNotFoundException::class.java) { client.searchRecipient(me.session, "9790999") }

        BankServer.mfaisaRecipient(MARIYAM)
        val mariyam = client.searchRecipient(me.session, MARIYAM)
        // The recipient's number comes back with the 960 prefix. Its pocket and wallet ids feed
        // initiateTransfer.
        assertEquals(MfaisaTransferClient.Recipient("Mariyam Zahir", "960$MARIYAM", "P61000412-1", null, "W61000412", "61000412"), mariyam)
        // 5000 exceeds the 2450.00 in the MVR pocket, so initiation is refused.
        assertEquals("Insufficient balance",
            assertThrows(Exception::class.java) { client.initiateTransfer(me.session, mvr(me).pocketId, mariyam, "5000", "") }.message)
        // initiateTransfer returns a reference, which confirmTransfer takes together with the OTP.
        val ref = client.initiateTransfer(me.session, mvr(me).pocketId, mariyam, "100.00", "Lunch")
        // Marks the next OTP as wrong, since the server cannot read it. The 123456 attempt is
        // refused, and the following 654321 goes through.
        BankServer.mfaisaWrong("OTP")
        assertThrows(MfaisaInvalidOtpException::class.java) { client.confirmTransfer(me.session, ref, "123456") }
        client.confirmTransfer(me.session, ref, "654321")

        val mine = MfaisaHistoryClient().fetchHistory(me.session, "", "", 1).transactions[0]
        assertEquals(Triple("Lunch", -100.0, "Mariyam Zahir"), Triple(mine.description, mine.amount, mine.counterpartyName))
        // A fresh login shows the debit: 2450.00 - 100.00 = 2350.0.
        assertEquals(2350.0, mvr(signIn()).balance, 0.001)
        // Switches the SIM the server assumes so the recipient can log in. Her balance of 420.0
        // includes the 100.0 credit.
        BankServer.mfaisaSim(MARIYAM)
        val theirs = signIn(MARIYAM)
        assertEquals(420.0, mvr(theirs).balance, 0.001)
        val credit = MfaisaHistoryClient().fetchHistory(theirs.session, "", "", 1).transactions[0]
        assertEquals(100.0 to "Ibrahim Naseem", credit.amount to credit.counterpartyName)
    }

    @Test
    fun qrPaymentPaysTheMerchant() {
        val me = signIn()
        val qr = MfaisaQrPayClient()
        // An unknown QR string fails with QR code not found.
        assertEquals("QR code not found", assertThrows(Exception::class.java) { qr.fetchQrDetails(me.session, "OQR-NOPE") }.message)
        val merchant = qr.fetchQrDetails(me.session, QR)
        assertEquals(MfaisaQrPayClient.QrMerchant(QR, "MR790100", "Dhon Bakery", "9790100", "MVR", null, "Active"), merchant)
        val paypal = me.pockets.first { it.pocketValueType == "PAYPAL_USD" }.pocketId
        // Paying from the USD PayPal pocket is refused, because the purchase must come from an MVR
        // pocket.
        assertEquals("Pay from a MVR pocket",
            assertThrows(Exception::class.java) { qr.initiatePurchase(me.session, paypal, "960$NASEEM", merchant, "25.00") }.message)
        // initiatePurchase's result goes straight to confirmPurchase. Afterwards the balance is
        // 2450.00 - 25.00 = 2425.0, and the newest row is the -25.0 payment to the merchant.
        qr.confirmPurchase(me.session, qr.initiatePurchase(me.session, mvr(me).pocketId, "960$NASEEM", merchant, "25.00"))

        assertEquals(2425.0, mvr(signIn()).balance, 0.001)
        val row = MfaisaHistoryClient().fetchHistory(me.session, "", "", 1).transactions[0]
        assertEquals(-25.0 to "Dhon Bakery", row.amount to row.counterpartyName)
    }

    @Test
    fun numbersThatCannotLogInAndWrongPins() {
        // Each SIM is set before its own signIn, and each number meets a different refusal: not
        // registered, KYC required with the status Minimum KYC, and wallet not ready.
        BankServer.mfaisaSim("9790999")
        assertThrows(MfaisaNotRegisteredException::class.java) { signIn("9790999") }
        BankServer.mfaisaSim("9790200")
        assertEquals("Minimum KYC", assertThrows(MfaisaKycRequiredException::class.java) { signIn("9790200") }.kycStatus)
        BankServer.mfaisaSim("9790300")
        assertThrows(MfaisaWalletNotReadyException::class.java) { signIn("9790300") }

        // Three wrong PINs lock the wallet; the second warns that the next one will.
        BankServer.mfaisaSim(NASEEM)
        val flow = MfaisaLoginFlow(ctx)
        // Each attempt is preceded by mfaisaWrong(PIN), so each throws MfaisaInvalidPinException.
        // lastAttempt is true only on the second, warning that the third will lock the wallet.
        val tries = (1..3).map {
            BankServer.mfaisaWrong("PIN")
            assertThrows(MfaisaInvalidPinException::class.java) { flow.doMobileLogin(NASEEM, "0000") }.lastAttempt
        }
        assertEquals(listOf(false, true, false), tries)
        // After the third wrong PIN even the correct PIN fails, with a message about the lock.
        val locked = assertThrows(MfaisaInvalidPinException::class.java) { flow.doMobileLogin(NASEEM, PIN) }
        assertTrue(locked.message!!.contains("locked"))
    }

    companion object {
        const val NASEEM = "9771003"
        const val MARIYAM = "9771004"
        const val PIN = "2468"
        const val QR = "OQR-790100-0001"
    }
}
