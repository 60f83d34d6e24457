/*
 * Tests the pay QR screen with one Mib login on the BankServer stub. HomeActivity opens straight
 * on the pay QR destination through the "nav_destination" extra. The test picks an account, fills
 * in the amount and reference, decodes the drawn QR with ZxingCpp and parses it with
 * PaymvQrParser. It then turns on the phone switch and checks the share intent and its
 * FileProvider Uri.
 */
package sh.sar.basedbank.ui.home

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import de.markusfisch.android.zxingcpp.ZxingCpp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentPayMvQrBinding
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.PaymvQrData
import sh.sar.basedbank.util.PaymvQrParser
import sh.sar.basedbank.waitUntil

@RunWith(RobolectricTestRunner::class)
class PayMvQrFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication() as BasedBankApp

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        BankServer.start()
        CredentialStore(app).saveMibCredentials("ibrahim.naseem",
            CredentialStore.MibCredentials("ibrahim.naseem", MibLoginFlow.hashPassword("Mib-Pass-01"), "AZFTD3D9B6P7RWQG"))
    }

    /**
     * Decodes the bitmap behind the card image and returns the text of the first code found.
     * tryHarder makes the reader search more thoroughly, and !! fails if nothing is found.
     */
    private fun qrText(b: FragmentPayMvQrBinding): String {
        val bmp = (b.ivQrCard.drawable as BitmapDrawable).bitmap
        return ZxingCpp.readBitmap(bmp, 0, 0, bmp.width, bmp.height, 0, ZxingCpp.ReaderOptions(tryHarder = true))!!.first().text
    }

    @Test
    fun qrOfAnOwnAccountDecodesBackToItAndIsShared() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(app, HomeActivity::class.java).putExtra("nav_destination", R.id.nav_pay_mv_qr)).setup().get()
        waitUntil { activity.binding.refreshIndicator.visibility == View.GONE }
        val b = FragmentPayMvQrBinding.bind(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView())
        // Until an account is picked, only the placeholder shows.
        assertTrue(b.tvQrPlaceholder.isShown)

        // Pick the MVR savings account from the dropdown, as a tap on its row does.
        val adapter = b.actvAccount.adapter
        val index = (0 until adapter.count).first { (adapter.getItem(it) as BankAccount).accountNumber == "90101480014001000" }
        b.actvAccount.showDropDown()
        // The popup is read by reflection from AutoCompleteTextView's mPopup field, so the click
        // runs the same item-click path as a tap on the row.
        val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(b.actvAccount) as ListPopupWindow
        popup.listView!!.performItemClick(adapter.getView(index, null, popup.listView!!), index, index.toLong())
        b.etAmount.setText("150.00")
        b.etReference.setText("INV-7")
        // The looper is idled so the QR is redrawn with the new values.
        shadowOf(Looper.getMainLooper()).idle()

        // The fourth field is the account holder name returned for the Mib login.
        assertEquals(PaymvQrData("90101480014001000", "150.00", "INV-7", "Ibrahim Naseem"), PaymvQrParser.parse(qrText(b)))
        assertTrue(b.layoutActions.isShown && !b.tvQrPlaceholder.isShown)

        // "Include phone" adds the login's mobile number (tag 62, sub-tag 02) once it is fetched.
        b.switchIncludePhone.isChecked = true
        // Polls the decoded text until the phone number appears, because the number is fetched
        // only after the switch is turned on.
        waitUntil { "02079771003" in qrText(b) }
        // The reference still parses as the purpose after the phone tag is added.
        assertEquals("INV-7", PaymvQrParser.parse(qrText(b))!!.purpose)

        b.btnShare.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The started activity wraps the share: its EXTRA_INTENT holds the ACTION_SEND intent.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared through the app's FileProvider authority.
        assertEquals("sh.sar.basedbank.fileprovider", uri.authority)
    }
}
