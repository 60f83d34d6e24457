/*
 * Runs money transfers through HomeActivity's transfer screen under Robolectric, against a local
 * bank server, with BML, MIB and M-Faisa logins saved in setUp. Each test opens the screen through
 * openTransfer, picks a source with pickFrom and a recipient with typeTo or the contact sheet,
 * enters an amount, presses send and accepts the dialog through confirm. Success is checked on the
 * receipt fragment that waitForReceipt returns and on the balances in the view model after its
 * refresh. Refusals are checked through field errors and toasts, with the balance left as it was.
 * The helpers poll with waitUntil and idle the main looper, because lookups and transfers finish
 * asynchronously.
 */
package sh.sar.basedbank.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlLoginFlow
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentTransferBinding
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.stubs.CameraFrameStub
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.ReceiptStore
import sh.sar.basedbank.util.RecentPick
import sh.sar.basedbank.util.RecentsCache
import sh.sar.basedbank.util.Totp
import sh.sar.basedbank.waitUntil

/**
 * The transfer screen in HomeActivity against the local bank server, used as a person would: with
 * a BML login (Hassan) and an MIB login (Mariyam) stored as the login screen stores them.
 */
@RunWith(RobolectricTestRunner::class)
class TransferFragmentTest {

    /**
     * A getter, so each test reads its own Application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Built at the end of setUp, after every credential is saved. home reads the activity from it.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        BankServer.start()
        val store = CredentialStore(ctx)
        store.saveMibCredentials(MARIYAM, CredentialStore.MibCredentials(MARIYAM, MibLoginFlow.hashPassword(MARIYAM_PW), MARIYAM_SEED))
        store.saveBmlCredentials(HASSAN, CredentialStore.BmlCredentials(HASSAN, HASSAN_PW, HASSAN_SEED))
        // The BML profiles come from a real login against the local server rather than from a
        // fixed list.
        store.saveBmlProfiles(HASSAN, BmlLoginFlow().login(HASSAN, HASSAN_PW, HASSAN_SEED))
        store.saveMfaisaCredentials(NASEEM_MSISDN, CredentialStore.MfaisaCredentials(NASEEM_MSISDN, "1357"))
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Setup returns only once accounts of all three banks are in the view model, so every test
        // starts from a fully loaded list.
        waitUntil { listOf("MIB", "BML", "MFAISA").all { bank -> accounts().any { it.bank == bank } } }
    }

    @Test
    fun bmlToMibTransferEndsInAReceiptAndMovesBothBalances() {
        val b = openTransfer()
        pickFrom(b, HASSAN_MVR)
        typeTo(b, MARIYAM_MVR)
        assertEquals("Mariyam Zahir", b.tvToAccountName.text.toString())
        b.etAmount.setText("150")
        b.etRemarks.setText("Rent")
        b.btnTransfer.performClick()
        confirm()

        val receipt = waitForReceipt()
        assertEquals("Mariyam Zahir", receipt.text(R.id.tvToName))
        assertEquals(MARIYAM_MVR, receipt.text(R.id.tvToAccount))
        assertEquals("MVR 150.00", receipt.text(R.id.tvAmountRow))
        assertTrue(receipt.text(R.id.tvReference).startsWith("BLAZ"))
        assertEquals("Rent", ReceiptStore.loadAll(ctx).single().data.remarks)
        waitUntil { balance(HASSAN_MVR) == "8050.00" && balance(MARIYAM_MVR) == "5550.00" }
    }

    @Test
    fun mibTransferToBmlEndsInAnMibReceipt() {
        val b = openTransfer()
        pickFrom(b, MARIYAM_MVR)
        typeTo(b, HASSAN_MVR)
        b.etAmount.setText("200")
        b.btnTransfer.performClick()
        confirm()

        val receipt = waitForReceipt()
        assertTrue(receipt.text(R.id.tvReferenceNo).startsWith("MIB"))
        assertEquals("BML", receipt.text(R.id.tvToBank))
        waitUntil { balance(MARIYAM_MVR) == "5200.00" && balance(HASSAN_MVR) == "8400.00" }
    }

    @Test
    fun contactPickedFromTheSheetIsTheRecipient() {
        // The same fragment is passed to openTransfer and openPicker, so the test can reach the
        // sheet through its child fragment manager.
        val f = TransferFragment()
        val b = openTransfer(f)
        pickFrom(b, HASSAN_MVR)
        val sheet = openPicker(f)
        sheet.requireView().requireViewById<TabLayout>(R.id.sheetCategoryTabs).getTabAt(2)!!.select()   // "All"
        // Tapping a contact row fills the recipient card with no typing or lookup. 8200.00 less 50
        // then leaves 8150.00.
        sheetRow(sheet, "Shifa").performClick()
        idle()
        assertTrue(b.cardToInfo.isVisible)
        assertEquals("Shifa", b.tvToAccountName.text.toString())

        b.etAmount.setText("50")
        b.btnTransfer.performClick()
        confirm()
        assertEquals(SHIFA_MVR, waitForReceipt().text(R.id.tvToAccount))
        waitUntil { balance(HASSAN_MVR) == "8150.00" }
    }

    @Test
    @Config(qualifiers = "de-rDE")   // a locale whose decimal mark is a comma
    fun scannedPayRequestIsPaidFromTheTransferScreen() {
        // The launcher's "scan QR" shortcut opens the transfer screen, which opens the scanner.
        CameraFrameStub.install(ORDER_QR)
        // The camera is given the QR text, and permission is granted before the intent, so the
        // scanner can read a frame at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // newIntent with nav_destination and auto_scan makes the running HomeActivity open the
        // transfer screen, which launches the scanner for a result.
        controller.newIntent(Intent(ctx, HomeActivity::class.java).putExtra("nav_destination", R.id.nav_transfer).putExtra("auto_scan", true))
        idle()
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, started.intent.component?.className)
        // The scanner is built from the same intent. It finishes itself after reading, leaving the
        // text under qr_content.
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, started.intent).setup().get()
        waitUntil { scanner.isFinishing }
        assertEquals(ORDER_QR, shadowOf(scanner).resultIntent.getStringExtra("qr_content"))
        // The result is handed back to the home activity, as the system would do once the scanner
        // closes.
        shadowOf(home).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)

        val b = (home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as TransferFragment).binding
        waitUntil { b.cardToInfo.isVisible }
        assertEquals("SEAGULL CAFE", b.tvToAccountName.text.toString())
        // The request fixes the amount.
        assertEquals("86.50", b.etAmount.text.toString())
        assertFalse(b.tilAmount.isEnabled)
        // The source is picked after the recipient. 8200.00 less 86.50 is 8113.50, and the payee's
        // account goes from 15300.00 to 15386.50.
        pickFrom(b, HASSAN_MVR)
        b.btnTransfer.performClick()
        confirm()
        assertEquals("SEAGULL CAFE", waitForReceipt().text(R.id.tvToName))
        waitUntil { balance(HASSAN_MVR) == "8113.50" && balance(SEAGULL_CAFE) == "15386.50" }
    }

    @Test
    fun unknownAccountEmptyAmountAndInsufficientFundsAreRefused() {
        val b = openTransfer()
        pickFrom(b, MARIYAM_MVR)
        typeTo(b, "90101489999999000")
        assertEquals("Account not found", b.tilTo.error)
        assertFalse(b.cardToInfo.isVisible)

        typeTo(b, HASSAN_MVR)
        b.btnTransfer.performClick()
        assertEquals("Enter a valid amount", b.tilAmount.error)
        // An invalid amount stops the send before any confirm dialog appears.
        assertEquals(null, ShadowDialog.getLatestDialog())

        // 9000 is above the 5400.00 balance. The refusal comes only after confirm, and the balance
        // stays as it was.
        b.etAmount.setText("9000")
        b.btnTransfer.performClick()
        confirm()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Insufficient balance" }
        assertEquals("5400.00", balance(MARIYAM_MVR))
    }

    @Test
    fun withoutAStoredSeedAWrongOtpIsRefusedAndTheRightOneSends() {
        // The seed was taken off the login, so BML asks where to send the code and it is typed in.
        CredentialStore(ctx).updateBmlOtpSeed(HASSAN, "")
        val b = openTransfer()
        pickFrom(b, HASSAN_MVR)
        typeTo(b, MARIYAM_MVR)
        b.etAmount.setText("75")
        b.btnTransfer.performClick()
        confirm()
        waitUntil { b.layoutBmlChannelSelection.isVisible }
        b.containerBmlChannels.children.first { (it as TextView).text == "Authenticator app" }.performClick()
        waitUntil { b.tilBmlOtp.isVisible }

        val code = Totp.generate(HASSAN_SEED)
        // Only the first digit is raised by one, with 9 wrapping to 0. For example, 482913 becomes
        // 582913, so the code is wrong but still well formed.
        b.etBmlOtp.setText(((code[0] - '0' + 1) % 10).toString() + code.drop(1))
        b.btnTransfer.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid OTP" }
        // The wrong code moved no money.
        assertEquals("8200.00", balance(HASSAN_MVR))

        // A retry with the right code on the same screen sends the transfer. 8200.00 less 75 is
        // 8125.00, and 5400.00 plus 75 is 5475.00.
        b.etBmlOtp.setText(Totp.generate(HASSAN_SEED))
        b.btnTransfer.performClick()
        assertEquals(MARIYAM_MVR, waitForReceipt().text(R.id.tvToAccount))
        waitUntil { balance(HASSAN_MVR) == "8125.00" && balance(MARIYAM_MVR) == "5475.00" }
    }

    @Test
    fun mfaisaTransferAsksForTheSmsCodeAgainWhenItIsWrong() {
        val b = openTransfer()
        pickFrom(b, NASEEM_WALLET)
        // The wallet recipient is found by phone number.
        BankServer.mfaisaRecipient(MARIYAM_MSISDN)
        typeTo(b, MARIYAM_MSISDN)
        assertEquals("Mariyam Zahir", b.tvToAccountName.text.toString())
        b.etAmount.setText("100")
        b.btnTransfer.performClick()

        // Set before the first code is entered, so that entry is refused with the dialog's retry
        // message and the second one goes through.
        BankServer.mfaisaWrong("OTP")
        enterSmsCode()
        waitUntil { textsOf(ShadowDialog.getLatestDialog().window!!.decorView).contains("Invalid OTP. Please try again.") }
        enterSmsCode()
        assertEquals("960$MARIYAM_MSISDN", waitForReceipt().text(R.id.tvToMsisdn))
        // 2450.00 less 100 is 2350.00.
        waitUntil { balance(NASEEM_WALLET) == "2350.00" }
    }

    @Test
    @Config(qualifiers = "de-rDE")   // a locale whose decimal mark is a comma
    fun mfaisaMerchantQrWithAFixedAmountIsPaidFromRecents() {
        // A recent pick saved before the screen opens is listed in the sheet and can be tapped
        // with no typing.
        RecentsCache.save(ctx, RecentPick("mfaisaqr:OQR-790100-0002", "Dhon Bakery", "M-Faisa merchant · 9790100", "#ED1C24", null, false, "MFAISA"))
        val f = TransferFragment()
        val b = openTransfer(f)
        pickFrom(b, NASEEM_WALLET)
        sheetRow(openPicker(f), "Dhon Bakery").performClick()
        waitUntil { b.cardToInfo.isVisible }
        // The amount comes from the merchant code and cannot be edited. 2450.00 less 40.00 leaves
        // 2410.00.
        assertEquals("40.00", b.etAmount.text.toString())
        assertFalse(b.tilAmount.isEnabled)
        b.btnTransfer.performClick()
        confirm()
        assertEquals("Dhon Bakery", waitForReceipt().text(R.id.tvToName))
        waitUntil { balance(NASEEM_WALLET) == "2410.00" }
    }

    @Test
    fun mibTransferFromALoginWithoutItsOwnSessionIsRefused() {
        // A second MIB login, whose session is gone while Mariyam's is live.
        CredentialStore(ctx).saveMibCredentials(NASEEM, CredentialStore.MibCredentials(NASEEM, MibLoginFlow.hashPassword("Mib-Pass-01"), NASEEM_SEED))
        // The refresh loads the second login's accounts. Its session is dropped afterwards, so its
        // account can be picked but has no session to send from.
        home.triggerRefresh()
        waitUntil { accounts().any { it.accountNumber == NASEEM_MVR } }
        (ctx as BasedBankApp).mibSessions.remove(NASEEM)
        val b = openTransfer()
        pickFrom(b, NASEEM_MVR)
        typeTo(b, HASSAN_MVR)
        b.etAmount.setText("20")
        b.btnTransfer.performClick()
        confirm()
        waitUntil { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.transfer_session_unavailable) }
        // The refused transfer moved nothing.
        assertEquals("8200.00", balance(HASSAN_MVR))
    }

    @Test
    fun withNoSourceTheCardsOfEveryLoginCanBePicked() {
        // A second BML login with a single profile is added. Its card must then appear in the
        // sheet's "My accounts" tab even though no source is picked.
        CredentialStore(ctx).saveBmlCredentials(SHIFA, CredentialStore.BmlCredentials(SHIFA, "Bml-Pass-01", SHIFA_SEED))
        CredentialStore(ctx).saveBmlProfiles(SHIFA, listOf(BmlProfile("d57ac6a7-5106-4ca8-bad9-76eb913a43fc", "Aishath Shifa", "Personal", "default")))
        home.triggerRefresh()
        waitUntil { accounts().any { it.accountNumber == SHIFA_CARD } }
        val f = TransferFragment()
        openTransfer(f)
        val sheet = openPicker(f)
        sheet.requireView().requireViewById<TabLayout>(R.id.sheetCategoryTabs).getTabAt(1)!!.select()   // "My accounts"
        // Searching for 1009 narrows the list to the card whose masked number ends in those
        // digits.
        sheet.requireView().requireViewById<EditText>(R.id.etSheetSearch).setText("1009")
        val row = sheetRow(sheet, SHIFA_CARD)
        // Full alpha means the row is not dimmed.
        assertEquals(1f, row.alpha)
        row.performClick()
        idle()
        // The tapped card's masked number becomes the fragment's resolved recipient.
        assertEquals(SHIFA_CARD, f.resolvedAccountNumber)
    }

    /** Types a code into the M-Faisa OTP dialog once it shows, and confirms. */
    private fun enterSmsCode() {
        // The input is captured inside the wait, so the field that was found is the one filled in
        // after it.
        var input: EditText? = null
        waitUntil {
            // Only a showing dialog with an empty field counts. A second call therefore waits for
            // a fresh or cleared code box, not the one still holding the last code.
            input = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::editTextIn)
            input != null && input!!.text.isEmpty()
        }
        input!!.setText("123456")
        confirm()
    }

    /**
     * Searches depth first and returns the first EditText in tree order, or null if there is none.
     */
    private fun editTextIn(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editTextIn(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Navigates with the given fragment so the caller can keep a handle on it. The binding is read
     * after idling, once the view exists.
     */
    private fun openTransfer(f: TransferFragment = TransferFragment()): FragmentTransferBinding {
        home.navigateTo(R.id.nav_transfer, f)
        idle()
        return f.binding
    }

    /** Opens the "From" dropdown and taps the account's row. */
    private fun pickFrom(b: FragmentTransferBinding, number: String) {
        // The dropdown is shown and the row is chosen by its index in the adapter. first throws if
        // the account is not listed.
        b.actvFrom.showDropDown()
        idle()
        val adapter = b.actvFrom.adapter
        b.actvFrom.listSelection = (0 until adapter.count).first { (adapter.getItem(it) as BankAccount).accountNumber == number }
        b.actvFrom.performCompletion()
        idle()
        // The chosen account's number shows in the source panel.
        assertEquals(number, b.tvFromAccountNumber.text.toString())
    }

    /** Types the recipient and presses the keyboard's action key, which looks it up. */
    private fun typeTo(b: FragmentTransferBinding, text: String) {
        b.etTo.setText(text)
        // The Done action starts the lookup. The wait ends on either the card or an error, so
        // failed lookups return too.
        b.etTo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { b.cardToInfo.isVisible || b.tilTo.error != null }
    }

    private fun confirm() {
        // Idling first lets the confirm dialog be built before it is taken. The latest dialog must
        // be an AlertDialog.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun waitForReceipt(): View {
        waitUntil { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is TransferReceiptFragment }
        return home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
    }

    /** Taps the transfer screen's contact button and returns the sheet it opens. */
    private fun openPicker(f: TransferFragment): ContactPickerSheetFragment {
        // The sheet is added to the fragment's child manager under the tag looked up below.
        f.binding.btnPickContact.performClick()
        idle()
        return f.childFragmentManager.findFragmentByTag("contact_picker") as ContactPickerSheetFragment
    }

    /** Waits until the sheet lays out a row showing [text], and returns it. */
    private fun sheetRow(sheet: ContactPickerSheetFragment, text: String): View {
        var row: View? = null
        // Layout is repeated on each poll, because rows exist only once the list has its data and
        // has been laid out.
        waitUntil {
            layOut(sheet.requireDialog().window!!.decorView)
            row = rowShowing(sheet.requireView(), text)
            row != null
        }
        return row!!
    }

    /** A dialog window is drawn at the next frame; measuring it here builds the sheet's list rows. */
    private fun layOut(v: View) {
        // Both dimensions are EXACTLY, at 1080 by 1920.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
        idle()
    }

    /** The innermost list row (a RecyclerView child; ViewPager2's pages are lists too) showing [text]. */
    private fun rowShowing(v: View, text: String): View? {
        // Children are searched before the view itself, so the deepest match wins. Only a direct
        // child of a RecyclerView can count.
        if (v !is ViewGroup) return null
        (0 until v.childCount).forEach { i -> rowShowing(v.getChildAt(i), text)?.let { return it } }
        return if (v.parent is RecyclerView && textsOf(v).contains(text)) v else null
    }

    /**
     * Gathers every TextView's text depth first. Other leaf views add nothing.
     */
    private fun textsOf(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textsOf(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun accounts() = home.viewModel.accounts.value.orEmpty()
    /**
     * Throws if the number is not in the account list.
     */
    private fun balance(n: String) = accounts().first { it.accountNumber == n }.availableBalance
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Login names, seeds and account numbers shared by setUp and the tests.
     */
    private companion object {
        const val HASSAN = "hassan.rasheed"
        const val HASSAN_PW = "Bml-Pass-02"
        const val HASSAN_SEED = "2X6HQAP5PA4RARQS"
        // Every test starts this account at 8200.00, as the assertions after refused transfers
        // show.
        const val HASSAN_MVR = "7730000350011"
        const val MARIYAM = "mariyam.zahir"
        const val MARIYAM_PW = "Mib-Pass-02"
        const val MARIYAM_SEED = "UZJKRCGK7GJL5M2C"
        // Starts at 5400.00 in every test.
        const val MARIYAM_MVR = "90101480035001000"
        const val SHIFA_MVR = "7730000140011"
        const val SHIFA = "aishath.shifa"
        const val SHIFA_SEED = "S4LSVDBRWCU37HWX"
        // Kept in masked form, the way the sheet row and resolvedAccountNumber show it.
        const val SHIFA_CARD = "4644 80XX XXXX 1009"
        const val NASEEM = "ibrahim.naseem"
        const val NASEEM_SEED = "AZTQO3V2R3N2SIUZ"
        const val NASEEM_MVR = "90101480014001000"
        const val NASEEM_MSISDN = "9771003"
        // Starts at 2450.00: 100 taken leaves 2350.00, and 40 taken leaves 2410.00.
        const val NASEEM_WALLET = "P61000311-1"
        const val MARIYAM_MSISDN = "9771004"
        const val SEAGULL_CAFE = "7730000350033"
        const val ORDER_QR = "https://pay.bml.com.mv/app/SEAGULL-ORDER-42"
    }
}
