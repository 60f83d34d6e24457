package sh.sar.basedbank.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlLoginFlow
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentTransferBinding
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.stubs.CameraFrameStub
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.ReceiptStore
import sh.sar.basedbank.util.Totp
import sh.sar.basedbank.waitUntil

/**
 * The transfer screen in HomeActivity against the local bank server, used as a person would: with
 * a BML login (Hassan) and an MIB login (Mariyam) stored as the login screen stores them.
 */
@RunWith(RobolectricTestRunner::class)
class TransferFragmentTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        startServer()
        val store = CredentialStore(ctx)
        store.saveMibCredentials(MARIYAM, CredentialStore.MibCredentials(MARIYAM, MibLoginFlow.hashPassword(MARIYAM_PW), MARIYAM_SEED))
        store.saveBmlCredentials(HASSAN, CredentialStore.BmlCredentials(HASSAN, HASSAN_PW, HASSAN_SEED))
        store.saveBmlProfiles(HASSAN, BmlLoginFlow().login(HASSAN, HASSAN_PW, HASSAN_SEED))
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitUntil { accounts().any { it.bank == "MIB" } && accounts().any { it.bank == "BML" } }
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

    /**
     * Test JVMs of other worktrees on this machine bind the server's port 443 too; BankServer gives
     * up after a failed bind ("start() already called"), so the start is tried again until it is free.
     */
    private fun startServer() {
        val end = System.currentTimeMillis() + 600_000
        while (true) {
            try { return BankServer.start() } catch (e: IllegalArgumentException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(2_000)
            }
        }
    }

    private fun openTransfer(f: TransferFragment = TransferFragment()): FragmentTransferBinding {
        home.navigateTo(R.id.nav_transfer, f)
        idle()
        return f.binding
    }

    /** Opens the "From" dropdown and taps the account's row. */
    private fun pickFrom(b: FragmentTransferBinding, number: String) {
        b.actvFrom.showDropDown()
        idle()
        val adapter = b.actvFrom.adapter
        b.actvFrom.listSelection = (0 until adapter.count).first { (adapter.getItem(it) as BankAccount).accountNumber == number }
        b.actvFrom.performCompletion()
        idle()
        assertEquals(number, b.tvFromAccountNumber.text.toString())
    }

    /** Types the recipient and presses the keyboard's action key, which looks it up. */
    private fun typeTo(b: FragmentTransferBinding, text: String) {
        b.etTo.setText(text)
        b.etTo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitUntil { b.cardToInfo.isVisible || b.tilTo.error != null }
    }

    private fun confirm() {
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun waitForReceipt(): View {
        waitUntil { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is TransferReceiptFragment }
        return home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun accounts() = home.viewModel.accounts.value.orEmpty()
    private fun balance(n: String) = accounts().first { it.accountNumber == n }.availableBalance
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private companion object {
        const val HASSAN = "hassan.rasheed"
        const val HASSAN_PW = "Bml-Pass-02"
        const val HASSAN_SEED = "2X6HQAP5PA4RARQS"
        const val HASSAN_MVR = "7730000350011"
        const val MARIYAM = "mariyam.zahir"
        const val MARIYAM_PW = "Mib-Pass-02"
        const val MARIYAM_SEED = "UZJKRCGK7GJL5M2C"
        const val MARIYAM_MVR = "90101480035001000"
    }
}
