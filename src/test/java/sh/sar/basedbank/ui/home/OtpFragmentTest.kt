/*
 * Tests the OTP screen for one Bml login whose seed is stored through CredentialStore. openOtp
 * starts HomeActivity, waits for the refresh, navigates to the OTP destination and waits for the
 * first card; assertShowsCodeOf then compares that card's code with Totp.generate. seedMenu
 * long-presses the card and clicks an item in the popup's ListView. The second test uses it to
 * check the export dialog, then the update dialog's validation, the saved seed and the new code.
 */
package sh.sar.basedbank.ui.home

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp
import sh.sar.basedbank.waitUntil

/** The OTP screen: each login's code, and a seed exported and replaced. */
@RunWith(RobolectricTestRunner::class)
class OtpFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same seed is stored in setUp and later passed to Totp for comparison.
     */
    private val seed = "2X6HQAP5PA4RARQS"

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        BankServer.start()
        val store = CredentialStore(app)
        store.saveBmlCredentials("hassan.rasheed", CredentialStore.BmlCredentials("hassan.rasheed", "Bml-Pass-02", seed))
        store.saveBmlProfiles("hassan.rasheed", listOf(BmlProfile("hassan.rasheed", "Personal", "Profile", "default", autoActivated = true)))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openOtp(): RecyclerView {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { activity.binding.refreshIndicator.visibility == View.GONE }
        activity.navigateTo(R.id.nav_otp)
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    /**
     * Only the first card is used; the single login gives a single card.
     */
    private fun RecyclerView.card() = findViewHolderForAdapterPosition(0)!!.itemView

    /** The code on the card after a tick, read between two computations so a step change in between is allowed. */
    private fun assertShowsCodeOf(list: RecyclerView, seed: String) {
        val before = Totp.generate(seed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Spaces are stripped because the code is shown in groups.
        val shown = list.card().findViewById<TextView>(R.id.tvOtpCode).text.toString().replace(" ", "")
        assertTrue(shown, shown == before || shown == Totp.generate(seed))
    }

    @Test
    fun cardShowsTheTotpOfTheLoginsSeed() {
        assertShowsCodeOf(openOtp(), seed)
    }

    /**
     * Collects every ListView under a view, depth first, so the popup's list is found whatever
     * layouts wrap it.
     */
    private fun View.lists(): List<ListView> = if (this is ListView) listOf(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).lists() } } ?: emptyList()

    /** Long-press the card and pick [item] (0 export, 1 update) from its menu. */
    private fun seedMenu(card: View, item: Int) {
        card.performLongClick()
        idle()
        // single() fails if the popup holds no list or more than one.
        val list = shadowOf(app).latestPopupWindow.contentView.lists().single()
        list.performItemClick(null, item, list.adapter.getItemId(item))
        idle()
    }

    @Test
    fun seedIsExportedAndOnlyAValidOtpauthUriReplacesIt() {
        val list = openOtp()
        seedMenu(list.card(), 0)
        val export = ShadowDialog.getLatestDialog() as AlertDialog
        // The export shows the seed split into groups of four characters.
        assertEquals("2X6H QAP5 PA4R ARQS", export.findViewById<TextView>(R.id.tvSeed)!!.text.toString())
        assertNotNull(export.findViewById<android.widget.ImageView>(R.id.ivSeedQr)!!.drawable)
        export.dismiss()

        seedMenu(list.card(), 1)
        val update = ShadowDialog.getLatestDialog() as AlertDialog
        val field = update.findViewById<TextView>(R.id.etNewSeed)!!
        val layout = update.findViewById<TextInputLayout>(R.id.tilNewSeed)!!
        val replace = update.getButton(AlertDialog.BUTTON_POSITIVE)
        // A URI with no secret parameter is rejected: the error is set and the replace button is
        // disabled.
        field.text = "otpauth://totp/BML:hassan?issuer=BML"
        assertEquals("Not a valid TOTP seed", layout.error)
        assertFalse(replace.isEnabled)
        // A secret of "abc1" is rejected in the same way.
        field.text = "otpauth://totp/BML:hassan?secret=abc1&issuer=BML"
        assertEquals("Not a valid TOTP seed", layout.error)
        assertFalse(replace.isEnabled)

        // A lowercase secret is accepted, and the value stored below is upper case.
        field.text = "otpauth://totp/BML:hassan?secret=jbakq3syrdoz7pza&issuer=BML"
        assertNull(layout.error)
        replace.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("JBFHX9CSUMMI2IFV", CredentialStore(app).loadBmlCredentials("hassan.rasheed")!!.otpSeed)
        assertShowsCodeOf(list, "JBFHX9CSUMMI2IFV")
    }
}
