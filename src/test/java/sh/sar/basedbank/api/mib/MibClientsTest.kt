/*
 * Exercises the MIB client classes end to end against the in-process BankServer stub, with each
 * test first installing the keystore stub and starting the server. signIn drives
 * MibLoginFlow.login with a hashed password and a TOTP seed. personal builds on it by switching to
 * the first listed profile, the state most client calls here start from. Tests then pass the
 * resulting MibSession to the transfer, history, activity, contacts, cards, financing and profile
 * clients and check the answers against the seeded users. Further cases cover a round trip through
 * the BML clients, session expiry, and replies that are not the JSON or HTML the clients expect.
 */
package sh.sar.basedbank.api.mib

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sh.sar.basedbank.api.bml.BmlActivationResult
import sh.sar.basedbank.api.bml.BmlLoginFlow
import sh.sar.basedbank.api.bml.BmlTransferClient
import sh.sar.basedbank.api.bml.BmlValidateClient
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp

/** The MIB clients against the local bank server (stubs/), with the users of stubs/bank-seed.json. */
@RunWith(RobolectricTestRunner::class)
class MibClientsTest {

    /**
     * A getter, so each use fetches the Robolectric application of the running test rather than
     * one captured when the instance was built.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Installed before anything below builds a CredentialStore or logs in.
        AndroidKeyStoreStub.install()
        BankServer.start()
    }

    /** Registers the device on first use (no saved keys), as the app's login does. */
    private fun signIn(user: String = NASEEM, password: String = NASEEM_PW, seed: String = NASEEM_SEED): Pair<MibLoginFlow, List<BankAccount>> {
        // A new CredentialStore on the same application context, so keys saved by an earlier
        // signIn in the same test are visible to this one.
        val flow = MibLoginFlow(CredentialStore(ctx))
        // login gets the hashed password, never the plain one; returning the flow as well lets
        // callers read lastSession and lastProfiles afterwards.
        return flow to flow.login(user, MibLoginFlow.hashPassword(password), seed)
    }

    /** Signed in with the personal profile switched to, as the app does before its web-view calls. */
    private fun personal(): Pair<MibLoginFlow, MibSession> {
        val flow = signIn().first
        // lastSession is filled by the login in signIn; the !! fails the test if it was not.
        val session = flow.lastSession!!
        // The return value of switchProfile is not used; the session object from login is the one
        // handed back.
        flow.switchProfile(session, flow.lastProfiles[0])
        return flow to session
    }

    @Test
    fun registersThenLogsInWithTheSavedKeys() {
        val store = CredentialStore(ctx)
        // No keys are stored yet in this test, so this sign-in takes the registering path.
        val first = signIn().second
        // Accounts of both profiles come back in one list: personal MVR, personal USD, then the
        // business account.
        assertEquals(listOf(NASEEM_MVR, NASEEM_USD, "90101480024001000"), first.map { it.accountNumber })
        assertEquals(listOf("Ibrahim Naseem", "Ibrahim Naseem", "Naseem Enterprises"), first.map { it.profileName })
        assertEquals(listOf("36250.00", "2100.00", "98000.00"), first.map { it.availableBalance })
        // Kept so that a later check can show the second login reuses the saved keys rather than
        // replacing them.
        val keys = store.loadMibKeys(NASEEM)!!

        val flow = MibLoginFlow(store)
        // A fresh flow on the same store logs in with the saved keys and must give an equal
        // account list.
        assertEquals(first, flow.login(NASEEM, MibLoginFlow.hashPassword(NASEEM_PW), NASEEM_SEED))
        assertEquals(keys, store.loadMibKeys(NASEEM))
        assertEquals(listOf("1048311", "2048377"), flow.lastProfiles.map { it.profileId })
        assertEquals("orange", flow.lastProfiles[0].customerImage)
        // The first profile's customerImage hash fetches a base64 PNG image, whose encoding always
        // starts with iVBOR.
        assertTrue(flow.fetchProfileImage(flow.lastSession!!, "orange")!!.startsWith("iVBOR"))

        // A single profile comes selected, with its balances.
        val mariyam = signIn(MARIYAM, MARIYAM_PW, MARIYAM_SEED).second
        // Both accounts carry profile 1050220 without any switchProfile call.
        assertEquals(listOf(MARIYAM_MVR to "1050220", "90101480035002000" to "1050220"), mariyam.map { it.accountNumber to it.profileId })
    }

    @Test
    fun wrongPasswordOrOtpIsRefused() {
        val store = CredentialStore(ctx)
        // A wrong password surfaces as IllegalStateException carrying the server's message.
        assertEquals("Invalid username or password", assertThrows(IllegalStateException::class.java) { signIn(password = "wrong") }.message)
        // The right password with another user's seed gives a wrong OTP, which fails with its own
        // message.
        assertEquals("Invalid OTP", assertThrows(IllegalStateException::class.java) { signIn(seed = MARIYAM_SEED) }.message)
        // Neither refused attempt stored keys for the user.
        assertNull(store.loadMibKeys(NASEEM))
        signIn()
        // After a successful registration, a wrong password is still refused on the saved-keys
        // path.
        assertEquals("Invalid username or password", assertThrows(IllegalStateException::class.java) { signIn(password = "wrong") }.message)
    }

    @Test
    fun transferWithOtpMovesMoneyIntoHistoryAndActivity() {
        val (_, session) = personal()
        val transfers = MibTransferClient()
        // lookup resolves an account number to holder name, number, BIC and currency.
        assertEquals(MibIpsAccountInfo("Mariyam Zahir", MARIYAM_MVR, "MADVMVMV", "MVR"), transfers.lookup(session, MARIYAM_MVR))
        // A non-account string such as 9771004 also resolves to the same account; the
        // failing-reply test shows this goes through the alias endpoint.
        assertEquals(MARIYAM_MVR, transfers.lookup(session, "9771004").accountNumber)
        // wrong() gives a six-digit code one away from the current one, so the server refuses it
        // as an invalid OTP.
        val refused = transfers.transfer(session, NASEEM_MVR, MARIYAM_MVR, "250.00", "462", "Mariyam", 2, "", wrong(NASEEM_SEED))
        assertEquals("Invalid OTP", refused.errorMessage)
        val done = transfers.transfer(session, NASEEM_MVR, MARIYAM_MVR, "250.00", "462", "Mariyam", 2, "Lunch", Totp.generate(NASEEM_SEED))
        assertTrue(done.success && done.trxId.isNotEmpty())

        // Page 1 with page size 10; a total of 3 is the two seeded rows, as the expiry test
        // counts, plus this debit.
        val (rows, total) = MibHistoryClient().fetchHistory(session, NASEEM_MVR, "Savings", 1, 10)
        assertEquals(3, total)
        // Newest row first, with the debit signed negative.
        assertEquals(Triple(done.trxId, -250.0, "Mariyam"), Triple(rows[0].id, rows[0].amount, rows[0].counterpartyName))
        // Only the newest activity entry is checked, so a minCount of one is enough.
        val activity = MibActivityHistoryClient().fetchUntilEnough(session, NASEEM, minCount = 1)
        assertEquals("Ibrahim Naseem transferred MVR 250.00 to Mariyam ($MARIYAM_MVR)", activity.items[0].message)

        val (flow, theirs) = signIn(MARIYAM, MARIYAM_PW, MARIYAM_SEED)
        // Signing in as the recipient shows the credit: 5650.00 after receiving 250.00.
        assertEquals("5650.00", theirs.first { it.accountNumber == MARIYAM_MVR }.availableBalance)
        val credit = MibHistoryClient().fetchHistory(flow.lastSession!!, MARIYAM_MVR, "", 1, 10).first[0]
        // On the receiving side the row is positive, with the sender as counterparty.
        assertEquals(250.0 to "Ibrahim Naseem", credit.amount to credit.counterpartyName)
    }

    @Test
    fun transfersAcrossBanksReachTheOtherBank() {
        val (_, session) = personal()
        val info = MibTransferClient().lookup(session, HASSAN_BML)
        // The MALBMVMV BIC marks the account as held at the other bank.
        assertEquals("Hassan Rasheed" to "MALBMVMV", info.accountName to info.bankBic)
        assertTrue(MibTransferClient().transfer(session, NASEEM_MVR, HASSAN_BML, "100", "462", info.accountName, 3, "", Totp.generate(NASEEM_SEED)).success)

        val bml = BmlLoginFlow()
        // The first BML profile is activated; the cast to Success throws ClassCastException if
        // activation gave any other result.
        val hassan = bml.activateProfile(bml.login("hassan.rasheed", "Bml-Pass-02", "2X6HQAP5PA4RARQS")[0], "bml_hassan") as BmlActivationResult.Success
        // The balance after the 100 sent from MIB arrived.
        assertEquals("8300.00", hassan.accounts.first { it.accountNumber == HASSAN_BML }.availableBalance)

        // Back from BML to MIB, after the Favara check of the account.
        val mib = BmlValidateClient().verifyMibAccount(hassan.session, NASEEM_MVR)!!
        assertEquals("Ibrahim Naseem", mib.name)
        val from = hassan.accounts.first { it.accountNumber == HASSAN_BML }.internalId
        // Initiate and confirm take the same arguments; only the confirm carries the OTP.
        assertTrue(BmlTransferClient().initiateTransfer(hassan.session, from, NASEEM_MVR, 40.0, mib.trnType, "MVR"))
        assertTrue(BmlTransferClient().confirmTransfer(hassan.session, from, NASEEM_MVR, 40.0, mib.trnType, "MVR", Totp.generate("2X6HQAP5PA4RARQS")).success)
        val top = MibHistoryClient().fetchHistory(session, NASEEM_MVR, "", 1, 10).first[0]
        // The newest MIB row is the 40.0 credit, with the BML sender as counterparty.
        assertEquals(Triple("IPS Transfer Credit", 40.0, "Hassan Rasheed"), Triple(top.description, top.amount, top.counterpartyName))
    }

    @Test
    fun contactsCategoriesImagesAndDelete() {
        val (_, session) = personal()
        val contacts = MibContactsClient()
        val list = contacts.fetchContacts(session)
        // Each contact's benefType paired with its image hash; the L contact has none.
        assertEquals(listOf("I" to "blue", "L" to null), list.map { it.benefType to it.customerImgHash })
        // numBenef counts contacts per category, so Bills is empty.
        assertEquals(listOf("Family" to 1, "Business" to 1, "Bills" to 0), contacts.fetchCategories(session).map { it.categoryName to it.numBenef })
        assertTrue(contacts.fetchProfileImageBase64(session, "blue")!!.startsWith("iVBOR"))
        assertTrue(contacts.deleteContact(session, "5101"))
        // A second delete of the same id returns false rather than throwing.
        assertFalse(contacts.deleteContact(session, "5101"))
        assertEquals(listOf("Hassan BML"), contacts.fetchContacts(session).map { it.benefNickName })
    }

    @Test
    fun cardsFreezeAndUnfreeze() {
        val (_, session) = personal()
        val cards = MibCardsClient()
        // With profile id 1048311 only that profile's cards are fetched; CHST20 is the frozen
        // code, as the freeze below shows.
        assertEquals(listOf("CHST0", "CHST0", "CHST20"), cards.fetchCards(session, "mib_$NASEEM", "1048311").map { it.cardStatus })
        val frozen = cards.setCardFreezeState(session, "MC-3001", "freeze", "Lost")
        assertEquals(true to "CHST20", frozen.success to frozen.currentStatusCode)
        // The call without a profile id also finds MC-3001, now reading CHST20.
        assertEquals("CHST20", cards.fetchCards(session, "mib_$NASEEM").first { it.cardId == "MC-3001" }.cardStatus)
        // Freezing the already-frozen card again, with an empty reason, does not succeed.
        assertFalse(cards.setCardFreezeState(session, "MC-3001", "freeze", "").success)
        assertTrue(cards.setCardFreezeState(session, "MC-3001", "unfreeze", "Found").success)
    }

    @Test
    fun financingAndPersonalProfile() {
        val (_, session) = personal()
        val deal = MibFinancingClient().fetchFinancing(session).single()
        assertEquals(Triple("MF-2023-0415", 78000.0, 36), Triple(deal.dealNo, deal.outstandingAmount, deal.noOfInstallments))
        // remainingMonths gives 24 for this 36-instalment deal.
        assertEquals(24, MibFinancingClient.remainingMonths(deal))
        assertEquals(MibPersonalProfile("Ibrahim Naseem", NASEEM, "naseem@example.mv", "9771003", "12 Mar 2021"),
            MibProfileClient().fetchPersonalProfile(session))
    }

    @Test
    fun expiredSessionLogsInAgain() {
        val (flow, old) = personal()
        // Expires the MIB sessions at the server; the old session still holds its xxid on the
        // client side.
        BankServer.expire("MIB")
        assertThrows(SessionExpiredException::class.java) { MibHistoryClient().fetchHistory(old, NASEEM_MVR, "", 1, 10) }
        // faisanet answers 505; the flow logs in again with its saved keys and retries.
        var fresh: MibSession? = null
        // Called by the flow with the new session when it logs in again.
        flow.onSessionRefreshed = { s, _ -> fresh = s }
        flow.switchProfile(old, flow.lastProfiles[0])
        // The re-login issued a different xxid.
        assertNotEquals(old.xxid, fresh!!.xxid)
        // Total 2: the seeded rows only, since this test made no transfer.
        assertEquals(2, MibHistoryClient().fetchHistory(fresh!!, NASEEM_MVR, "", 1, 10).second)
    }

    @Test
    fun answersThatAreNotTheExpectedJson() {
        val (_, session) = personal()
        // Each BankServer.answer replaces one path's reply with a fixed status and body for the
        // rest of the test.
        BankServer.answer("/ajaxAccount/fetchAccountHistory", 200, "<html>maintenance</html>")
        // HTML instead of JSON gives an empty page with a total of 0.
        assertEquals(0, MibHistoryClient().fetchHistory(session, NASEEM_MVR, "", 1, 10).second)
        BankServer.answer("/ajaxDebitCard/fetchCardInfos", 200, """{"data":[{"cardId":"x"}]}""")
        // A card entry holding only cardId is dropped from the result.
        assertEquals(0, MibCardsClient().fetchCards(session, "").size)
        BankServer.answer("/financing", 200, """<div class="finance-card-holder" data-productDesc="No deal number">""")
        // A finance card without a deal number yields no deal.
        assertEquals(0, MibFinancingClient().fetchFinancing(session).size)
        BankServer.answer("/ajaxTransfer/transferInternal", 502, "Bad gateway")
        // A 502 reply maps to the generic Transfer failed message.
        assertEquals("Transfer failed", MibTransferClient().transfer(session, NASEEM_MVR, MARIYAM_MVR, "1", "462", "", 2, "", "1").errorMessage)
        BankServer.answer("/AjaxAlias/getAlias", 200, """{"success":true}""")
        // An alias reply without account fields is the one case here that throws, as
        // JSONException.
        assertThrows(org.json.JSONException::class.java) { MibTransferClient().lookup(session, "9771004") }
        BankServer.answer("/personalProfile", 200, "<html></html>")
        // A profile page without the expected fields gives null.
        assertNull(MibProfileClient().fetchPersonalProfile(session))
    }

    /**
     * Adds one to the current code, wraps at a million and pads to six digits: 999999 becomes
     * 000000, 012345 becomes 012346.
     */
    private fun wrong(seed: String) = ((Totp.generate(seed).toInt() + 1) % 1_000_000).toString().padStart(6, '0')

    /**
     * Seeded users and accounts; the seeds are the TOTP secrets passed to Totp.generate.
     */
    companion object {
        const val NASEEM = "ibrahim.naseem"
        const val NASEEM_PW = "Mib-Pass-01"
        const val NASEEM_SEED = "AZTQO3V2R3N2SIUZ"
        const val NASEEM_MVR = "90101480014001000"
        const val NASEEM_USD = "90101480014002000"
        const val MARIYAM = "mariyam.zahir"
        const val MARIYAM_PW = "Mib-Pass-02"
        const val MARIYAM_SEED = "UZJKRCGK7GJL5M2C"
        const val MARIYAM_MVR = "90101480035001000"
        const val HASSAN_BML = "7730000350011"
    }
}
