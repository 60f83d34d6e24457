package sh.sar.basedbank.ui.home

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowCardEmulation
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.nfc.BmlHostCardEmulatorService
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.stubs.PaymentTerminalStub
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.waitUntil

/**
 * Cards screen tests against the local bank server and the stub payment terminal; setUp leaves the
 * phone NFC-capable with this app's card service as the payment default.
 */
@RunWith(RobolectricTestRunner::class)
class CardsFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication() as BasedBankApp

    @Before
    fun setUp() {
        // The keystore stub goes in before any CredentialStore is built in the tests.
        AndroidKeyStoreStub.install()
        BankServer.start()
        // A phone with NFC switched on and this app as its default payment service.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        ShadowCardEmulation.setDefaultServiceForCategory(
            ComponentName(app, BmlHostCardEmulatorService::class.java), CardEmulation.CATEGORY_PAYMENT)
    }

    /** Both logins stored as the login screen stores them; the first saved comes first in the card list. */
    private fun saveLogins(bmlFirst: Boolean) {
        val store = CredentialStore(app)
        // Each bank's save is held in a lambda so the two can run in either order below.
        val bml = {
            store.saveBmlCredentials("aishath.shifa", CredentialStore.BmlCredentials("aishath.shifa", "Bml-Pass-01", "S4SZCJRORZU16UIA"))
            store.saveBmlProfiles("aishath.shifa", listOf(BmlProfile("d57ac6a7-5106-4ca8-bad9-76eb913a43fc", "Aishath Shifa", "Personal", "default")))
        }
        val mib = {
            store.saveMibCredentials("ibrahim.naseem",
                CredentialStore.MibCredentials("ibrahim.naseem", MibLoginFlow.hashPassword("Mib-Pass-01"), "AZFTD3D9B6P7RWQG"))
        }
        if (bmlFirst) { bml(); mib() } else { mib(); bml() }
    }

    private fun cardsOf(activity: HomeActivity): CardsFragment {
        val cards = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CardsFragment
        // Seven rows: the four MIB cards the view model waits for plus the three BML cards ahead
        // of them in the expected list.
        waitUntil { cards.binding.rvCards.adapter!!.itemCount == 7 }
        return cards
    }

    /** Pay with card from the menu, once the dashboard has both banks' cards (so the list opens in its final order). */
    private fun openCardsFromMenu(): CardsFragment {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waiting for both the four MIB cards and a BML credit account means neither bank's cards
        // are still to come when the screen opens.
        waitUntil { activity.viewModel.mibCards.value?.size == 4 && activity.viewModel.accounts.value!!.any { it.profileType == "BML_CREDIT" } }
        activity.binding.navView.menu.performIdentifierAction(R.id.nav_pay_with_card, 0)
        // Runs the pending fragment transaction so the container holds CardsFragment.
        shadowOf(Looper.getMainLooper()).idle()
        return cardsOf(activity)
    }

    /** Manage mode on the first card, then Freeze / Unfreeze confirmed twice; [frozenLabel] is what the card shows meanwhile. */
    private fun freezeThenUnfreeze(cards: CardsFragment, frozenLabel: String) {
        val b = cards.binding
        // Manage mode acts on the first card in the list, so login order decides which bank's card
        // is frozen.
        b.btnManageCard.performClick()
        for (freeze in listOf(true, false)) {
            b.btnFreeze.performClick()
            // Lets the confirmation dialog show before its positive button is pressed.
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The card is shown as the bank answers after the change, so the label comes from the server.
            waitUntil { b.btnFreeze.text.toString() == if (freeze) "Unfreeze" else "Freeze" }
            assertEquals(if (freeze) "Card frozen" else "Card unfrozen", ShadowToast.getTextOfLatestToast())
            // The status line shows only while the card is frozen.
            assertEquals(freeze, b.manageCardView.tvCardStatus.isShown)
            // The frozen label is the bank's own text and differs per bank.
            if (freeze) assertEquals(frozenLabel, b.manageCardView.tvCardStatus.text.toString())
        }
    }

    @Test
    fun listsCardsOfBothBanksAndFreezesThenUnfreezesABmlCard() {
        saveLogins(bmlFirst = true)
        val cards = openCardsFromMenu()
        // The adapter is driven directly so every row is bound, including rows the RecyclerView
        // has not laid out.
        @Suppress("UNCHECKED_CAST")
        val adapter = cards.binding.rvCards.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val numbers = (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(cards.binding.rvCards, 0).also { adapter.bindViewHolder(it, i) }
            holder.itemView.findViewById<TextView>(R.id.tvCardNumber).text.toString()
        }
        // Active cards by login order, the frozen MIB card last.
        assertEquals(listOf("1009", "1007", "1005", "3001", "3002", "3010", "3003").map { "•••• $it" }, numbers)

        // BML was saved first, so the first card (1009) is a BML card.
        freezeThenUnfreeze(cards, "Block Plastic")
    }

    @Test
    fun freezesThenUnfreezesAMibCard() {
        // MIB saved first puts an MIB card at the top, so the MIB freeze path is taken.
        saveLogins(bmlFirst = false)
        val cards = openCardsFromMenu()
        freezeThenUnfreeze(cards, "Temporary blocked by client")
    }

    @Test
    fun tapToPayArmsATokenTheTerminalReads() {
        saveLogins(bmlFirst = true)
        // TAP_TO_PAY from the launcher: tap mode opens on the first BML card and fetches a token.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)
            .putExtra("nav_destination", R.id.nav_pay_with_card).putExtra("auto_tap_mode", true)).setup()
        val cards = cardsOf(controller.get())
        // The auto_tap_mode extra alone puts the screen in tap mode, with no tap on the UI.
        assertTrue(cards.isTapMode)
        // The screen goes off and on again once the token is armed: the pause drops it, the resume arms a new one.
        waitUntil { controller.get().binding.refreshIndicator.visibility == View.GONE }
        // Pausing then resuming the activity stands in for the screen going off and on.
        controller.pause().resume()
        var tap: PaymentTerminalStub.Tap? = null
        // The terminal keeps polling, as a real one does, until the phone answers.
        waitUntil { PaymentTerminalStub.tap().also { tap = it }.track2 != null }
        // 9000 is the ISO 7816 success status word; all four commands were answered.
        assertEquals(listOf("9000", "9000", "9000", "9000"), tap!!.statusWords)
        // A token PAN, "D", expiry, service code 201 and the bank's data: never the card number.
        assertTrue(tap!!.track2, Regex("4\\d{15}D\\d{4}201\\d{10}").matches(tap!!.track2!!))

        // Runs the completion posted to the main thread, which leaves tap mode and shows the
        // toast.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cards.isTapMode)
        assertEquals("Payment complete", ShadowToast.getTextOfLatestToast())
        // The token served once.
        assertEquals(listOf("6985"), PaymentTerminalStub.tap().statusWords)
    }

    @Test
    fun serviceRefusesWhenNoTokenIsArmed() {
        // clearToken is called on the service class, not an instance, so the armed token is
        // cleared first and this test does not depend on what another test left armed.
        BmlHostCardEmulatorService.clearToken()
        val tap = PaymentTerminalStub.tap()
        assertEquals(listOf("6985"), tap.statusWords)
        // A refused tap carries no track 2 data.
        assertEquals(null, tap.track2)
    }
}
