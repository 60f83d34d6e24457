package sh.sar.basedbank.ui.home

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlActivationResult
import sh.sar.basedbank.api.bml.BmlLoginFlow
import sh.sar.basedbank.api.bml.BmlTransferClient
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp
import sh.sar.basedbank.waitUntil

/**
 * The accounts, account history, transfer history and financing screens in HomeActivity, against
 * the local bank server with the users of stubs/bank-seed.json.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")   // tall enough that each screen's rows are all laid out
class AccountScreensTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        BankServer.start()
        // As the sign-in screen stores them: BML first (credentials, profiles, the business profile
        // whose OTP was declined hidden), then MIB.
        val store = CredentialStore(ctx)
        // Only the business profile is hidden, so the personal one is the only BML profile listed.
        val profiles = BmlLoginFlow().login(SHIFA, "Bml-Pass-01", SHIFA_SEED)
        store.saveBmlCredentials(SHIFA, CredentialStore.BmlCredentials(SHIFA, "Bml-Pass-01", SHIFA_SEED))
        store.saveBmlProfiles(SHIFA, profiles)
        store.setHiddenBmlProfileIds(SHIFA, profiles.filter { it.profileType == "business" }.map { it.profileId }.toSet())
        // Only the MIB credentials are saved here; HomeActivity logs in with them itself.
        store.saveMibCredentials(NASEEM, CredentialStore.MibCredentials(NASEEM, MibLoginFlow.hashPassword("Mib-Pass-01"), NASEEM_SEED))
    }

    /** HomeActivity after its first refresh has filled the accounts of both logins. */
    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The first refresh is finished only when accounts from both banks are there.
        waitUntil { home.viewModel.accounts.value.orEmpty().map { it.bank }.toSet() == setOf("BML", "MIB") }
        return home
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun HomeActivity.open(navId: Int): RecyclerView {
        navigateTo(navId)
        idle()
        // Read again after each navigation, because the new screen's list replaces the old one.
        return findViewById(R.id.recyclerView)
    }

    /**
     * Only shown TextViews count, so text hidden inside a row never matches.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (isShown) listOf(text.toString()) else emptyList()
        is ViewGroup -> children.flatMap { it.texts() }.toList()
        else -> emptyList()
    }

    /** Waits until the list shows every one of [wanted]. */
    private fun RecyclerView.waitShows(vararg wanted: String) {
        try { waitUntil { texts().containsAll(wanted.toList()) } }
        catch (e: AssertionError) { throw AssertionError("${wanted.toList()} not all in ${texts()}") }
    }

    /** Scrolls the accounts list until the row showing [number] is laid out, then taps it. */
    private fun HomeActivity.tapAccount(number: String): RecyclerView {
        val list = open(R.id.nav_accounts)
        // Up to 20 scrolls of 300 px. Only rows that are laid out are searched.
        repeat(20) {
            list.children.firstOrNull { number in it.texts() }?.let {
                it.performClick()
                idle()
                // This returns from tapAccount itself and gives back the detail screen's list.
                return findViewById(R.id.recyclerView)
            }
            list.scrollBy(0, 300)
            idle()
        }
        error("no row shows $number")
    }

    /** Hassan (BML) sends money to Shifa's MVR account on the server, [times] times. */
    private fun hassanSends(amount: Double, times: Int) {
        val flow = BmlLoginFlow()
        val session = (flow.activateProfile(flow.login(HASSAN, "Bml-Pass-02", HASSAN_SEED)[0], "bml_$HASSAN")
            as BmlActivationResult.Success).session
        val client = BmlTransferClient()
        repeat(times) {
            assertTrue(client.initiateTransfer(session, HASSAN_MVR_ID, SHIFA_MVR, amount, "IAT", "MVR"))
            assertTrue(client.confirmTransfer(session, HASSAN_MVR_ID, SHIFA_MVR, amount, "IAT", "MVR", Totp.generate(HASSAN_SEED)).success)
        }
    }

    @Test
    @Config(qualifiers = "+de-rDE")   // a locale whose decimal mark is a comma
    fun accountsOfBothBanksAreListedByProfileWithBalances() {
        val shown = home().open(R.id.nav_accounts).texts()
        // A header per profile, the accounts and cards under it; BML loans and debit cards are
        // not rows of this list.
        for (text in listOf("Aishath Shifa", "Bank of Maldives", "Everyday", SHIFA_MVR, "MVR 24500.00", "Blocked MVR 250.00",
                "Visa Platinum Credit", "Ibrahim Naseem", "Maldives Islamic Bank", "90101480014001000", "MVR 36250.00", "Blocked MVR 150.00",
                "Naseem Enterprises", "90101480024001000"))
            assertTrue("$text in $shown", text in shown)
        // Loan and debit card numbers are not rows of this list.
        assertFalse("5400001400991" in shown)
        assertFalse("4644 81XX XXXX 1007" in shown)
    }

    @Test
    @Config(qualifiers = "h800dp")   // the first page fills the screen; the second comes on scrolling
    fun accountHistoryPagesInWithPendingAndShowsANewTransfer() {
        // 8 credits on top of the 3 seeded rows make two pages of 10.
        hassanSends(10.0, 8)
        val home = home()
        var list = home.tapAccount(SHIFA_MVR)
        list.waitShows("Pending", "POS HOLD SEAGULL CAFE")
        assertFalse("Shifa Holdings Pvt Ltd" in list.texts())
        // 4000 px of scrolling in all, so the second page is requested.
        repeat(10) { list.scrollBy(0, 400); idle() }
        list.waitShows("Shifa Holdings Pvt Ltd")   // the salary, the 11th row

        // The default-account switch stores this account as the default.
        list.scrollToPosition(0)
        idle()
        home.findViewById<MaterialSwitch>(R.id.switchDefaultAccount).performClick()
        assertEquals(SHIFA_MVR, CredentialStore(ctx).getDefaultAccountNumber())

        hassanSends(77.0, 1)
        // Leaving and reopening the account fetches its history again with the new credit.
        home.onBackPressedDispatcher.onBackPressed()
        list = home.tapAccount(SHIFA_MVR)
        // Waits until the refresh is done before scrolling, so the new row has arrived.
        waitUntil { !home.findViewById<View>(R.id.refreshIndicator).isShown }
        list.scrollBy(0, 400)
        list.waitShows("+ MVR 77.00")
    }

    @Test
    fun transferHistoryListsBothBanks() {
        home().open(R.id.nav_transfer_history).waitShows("Everyday", "Savings", "Transfer Debit", "Fund Transfer")
    }

    @Test
    fun financingShowsTheMibDealAndTheBmlLoan() {
        val home = home()
        val list = home.open(R.id.nav_finances)
        list.waitShows(
            "Home Improvement Murabaha", "MVR 78,000.00", "Home Loan", "5400001400991", "MVR 500,000.00", "MVR 412,500.00")
        // A tap shows the loan's details; once a refresh brings the loan without them, a tap shows
        // none, rather than what the row held before.
        val loanDetails = { list.children.first { "5400001400991" in it.texts() }.findViewById<View>(R.id.loanDetailsGroup) }
        list.children.first { "5400001400991" in it.texts() }.performClick()
        idle()
        assertTrue(loanDetails().isShown)
        val loanId = home.viewModel.accounts.value!!.first { it.accountNumber == "5400001400991" }.internalId
        // The loan's detail request now fails, so the next refresh brings the loan without
        // details.
        BankServer.answer("/internetbanking/api/mobile/account/$loanId", 500, "")
        home.triggerRefresh()
        waitUntil { home.viewModel.bmlLoanDetails.value!!.isEmpty() }
        list.children.first { "5400001400991" in it.texts() }.performClick()
        idle()
        assertFalse(loanDetails().isShown)
    }

    @Test
    fun expiredSessionsAreRenewedAndHistoryStillShows() {
        val home = home()
        BankServer.expire("BML")
        BankServer.expire("MIB")
        // Both sessions are expired first, so each history fetch must renew its login.
        home.tapAccount("90101480014001000").waitShows("Mariyam Zahir")
        home.onBackPressedDispatcher.onBackPressed()
        // The credit card: this month's statement with its outstanding and unbilled sections.
        home.tapAccount("4644 80XX XXXX 1009").waitShows("Outstanding", "NETFLIX.COM", "Unbilled", "SPOTIFY", "AMAZON MKTPLACE")
    }

    private companion object {
        const val SHIFA = "aishath.shifa"
        const val SHIFA_SEED = "S4LSVDBRWCU37HWX"
        const val SHIFA_MVR = "7730000140011"
        const val HASSAN = "hassan.rasheed"
        const val HASSAN_SEED = "2X6HQAP5PA4RARQS"
        const val HASSAN_MVR_ID = "9f36f634-dda6-4b97-b0bc-f868a0906cf9"
        const val NASEEM = "ibrahim.naseem"
        const val NASEEM_SEED = "AZTQO3V2R3N2SIUZ"
    }
}
