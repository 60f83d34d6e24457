/*
 * Drives HomeActivity's contacts screen, its add and details sheets, and the contact picker
 * against the local BankServer, with one MIB login and one BML login saved in setUp before any
 * activity starts. openContacts navigates to the screen and waits until the visible pager page
 * holds the expected number of rows, since the list fills only after home has signed in. Helpers
 * find the current ViewPager2 page, key its rows by their name text, switch tabs and tap
 * details-sheet buttons. Assertions check both the screen and, through the BML and MIB contacts
 * clients, what the server now holds.
 */
package sh.sar.basedbank.ui.home

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import de.markusfisch.android.zxingcpp.ZxingCpp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlContactsClient
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.fahipay.FahipayLoginFlow
import sh.sar.basedbank.api.mib.MibContactsClient
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.PaymvQrParser
import sh.sar.basedbank.util.RecentPick
import sh.sar.basedbank.util.RecentsCache
import sh.sar.basedbank.util.Totp
import sh.sar.basedbank.waitUntil

/** Contacts of every login, added, deleted and picked, against the local bank server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp") // tall, so every row of a list is laid out
class ContactsTest {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BasedBankApp

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        BankServer.start()
        // Credentials are saved before any activity is built, so home's first refresh can sign
        // both logins in.
        val store = CredentialStore(app)
        store.saveMibCredentials("ibrahim.naseem",
            CredentialStore.MibCredentials("ibrahim.naseem", MibLoginFlow.hashPassword("Mib-Pass-01"), "AZFTD3D9B6P7RWQG"))
        store.saveBmlCredentials(HASSAN, CredentialStore.BmlCredentials(HASSAN, "Bml-Pass-02", "2X8YBTP5QX2BRAPU"))
        // The BML profile is stored as auto-activated.
        store.saveBmlProfiles(HASSAN, listOf(BmlProfile(HASSAN, "Personal", "Profile", "default", autoActivated = true)))
    }

    /**
     * The contacts screen opened while home still signs in: its list first holds only the (empty)
     * cache and fills in when the refresh has the logins live.
     */
    private fun openContacts(rows: Int = 3): Pair<HomeActivity, ContactsFragment> {
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.navigateTo(R.id.nav_contacts)
        shadowOf(Looper.getMainLooper()).idle()
        // While the fragment or its view is missing the expression is null and the wait goes on;
        // rows defaults to 3, the rows the two saved bank logins bring.
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.view?.let { currentPage(it).childCount } == rows }
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ContactsFragment
    }

    private fun currentPage(root: View): RecyclerView {
        val pager = root.findViewById<ViewPager2>(R.id.viewPager)
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child; each page here
        // is itself a RecyclerView.
        val pages = pager.getChildAt(0) as RecyclerView
        // The !! throws if the current page has no view holder yet.
        return pages.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView as RecyclerView
    }

    /**
     * Only rows that are laid out are seen, hence the tall screen qualifier; associateBy keeps the
     * last row for a repeated name.
     */
    private fun rows(page: RecyclerView, nameId: Int) =
        (0 until page.childCount).map { page.getChildAt(it) }.associateBy { it.findViewById<TextView>(nameId).text.toString() }

    private fun shownNames(activity: HomeActivity): Set<String> {
        // An empty set while no fragment view exists lets waitUntil poll from before the screen is
        // up.
        val f = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.view ?: return emptySet()
        return rows(currentPage(f), R.id.tvContactName).keys
    }

    private fun selectTab(root: View, label: String) {
        val tabs = root.findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == label }.select()
        // The pager scrolls to the page over animation frames, which run as the clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    /**
     * Reads the contacts straight from the server through a session the app already holds; the !!
     * fails if there is no BML session for HASSAN.
     */
    private fun bmlOnServer() = BmlContactsClient().fetchContacts(app.anyBmlSessionFor(HASSAN)!!, HASSAN).map { it.benefNickName }

    @Test
    fun contactsOfEveryLoginListedByCategory() {
        // A FahiPay login with its second factor, stored as the sign-in screen stores it.
        val flow = FahipayLoginFlow()
        // The same device id is passed to both login and verifyTotp.
        val device = CredentialStore(app).getOrCreateFahipayDeviceUuid()
        flow.login("A100001", "Fahi-Pass-01", device)
        val authId = flow.verifyTotp(Totp.generate("PBIDJP3DM5OQ3QUO"), device)
        CredentialStore(app).saveFahipayCredentials("A100001", CredentialStore.FahipayCredentials("A100001", "Fahi-Pass-01"))
        // Stores the authId from verifyTotp with the session cookie value, beside the credentials.
        CredentialStore(app).saveFahipaySession("A100001", authId, flow.getSessionCookieValue()!!)

        // Seven rows, but shownNames returns six names: Mariyam appears both as an MIB contact and
        // as a FahiPay favourite, and the set keeps one.
        val (activity, fragment) = openContacts(rows = 7)
        assertEquals(setOf("Mariyam", "Hassan BML", "Shifa", "Naseem", "Hassan", "9771004"), shownNames(activity))
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.tabLayout)
        // The tab order is checked as a whole, with All first.
        assertEquals(listOf("All", "Family", "Business", "Bills", "Raastas", "Reload", "Ooredoo Bill"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        selectTab(fragment.requireView(), "Family")
        assertEquals(setOf("Mariyam"), shownNames(activity))
        // FahiPay favourites are listed but not paid from here.
        selectTab(fragment.requireView(), "Raastas")
        assertEquals(setOf("Naseem", "Mariyam"), shownNames(activity))
        // Found by name on the Raastas page, the Naseem row hides its transfer button.
        assertEquals(View.GONE, rows(currentPage(fragment.requireView()), R.id.tvContactName).getValue("Naseem")
            .findViewById<View>(R.id.btnTransferContact).visibility)
        // The holder's name shows under a nickname that differs from it; the BML contact can be paid.
        selectTab(fragment.requireView(), "All")
        val shifa = rows(currentPage(fragment.requireView()), R.id.tvContactName).getValue("Shifa")
        // The nickname differs from the holder's name, so tvRealName shows the latter.
        assertEquals("Aishath Shifa", shifa.findViewById<TextView>(R.id.tvRealName).text)
        assertEquals(View.VISIBLE, shifa.findViewById<View>(R.id.btnTransferContact).visibility)
    }

    private fun openAddSheet(fragment: ContactsFragment): View {
        fragment.requireView().findViewById<View>(R.id.fabAddContact).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The add sheet is a child fragment tagged add_contact; its view exists only after the
        // looper has run the transaction.
        return fragment.childFragmentManager.findFragmentByTag("add_contact")!!.requireView()
    }

    private fun fill(sheet: View, destination: String, account: String, alias: String = "") {
        // filter false keeps the dropdown from opening on setText.
        sheet.findViewById<android.widget.AutoCompleteTextView>(R.id.actvDestination).setText(destination, false)
        sheet.findViewById<TextView>(R.id.etAccount).text = account
        sheet.findViewById<TextView>(R.id.etAlias).text = alias
        // Save is pressed last, so validation sees the final values of all three fields.
        sheet.findViewById<View>(R.id.btnSave).performClick()
    }

    @Test
    fun addingBmlContactSavesItAtTheBankAndLists() {
        val (activity, fragment) = openContacts()
        val sheet = openAddSheet(fragment)
        // An alias of Mariyam (MIB) is resolved by BML to her account.
        fill(sheet, "Bank of Maldives · $HASSAN", "9771004", "Mariyam Z")
        waitUntil { "Mariyam Z" in shownNames(activity) }
        // Checked at the server too, not only in the list.
        assertTrue("Mariyam Z" in bmlOnServer())
        val saved = activity.viewModel.contacts.value!!.first { it.benefNickName == "Mariyam Z" }
        // The saved contact holds the resolved account number and holder name, not the 9771004
        // that was typed.
        assertEquals("90101480035001000" to "Mariyam Zahir", saved.benefAccount to saved.benefName)
        // The sheet dismisses itself once the contact is saved.
        assertNull(fragment.childFragmentManager.findFragmentByTag("add_contact"))
    }

    @Test
    fun addingMibContactPutsItInItsCategory() {
        val (activity, fragment) = openContacts()
        val sheet = openAddSheet(fragment)
        // The group is chosen before fill, since fill presses Save.
        sheet.findViewById<android.widget.AutoCompleteTextView>(R.id.actvGroup).setText("Bills", false)
        fill(sheet, "Maldives Islamic Bank · Ibrahim Naseem", "7730000140011")
        // With no alias given, the new contact lists under the holder's name.
        waitUntil { "Aishath Shifa" in shownNames(activity) }
        selectTab(fragment.requireView(), "Bills")
        assertEquals(setOf("Aishath Shifa"), shownNames(activity))
    }

    @Test
    fun emptyOrUnknownAccountIsRefused() {
        val (_, fragment) = openContacts()
        val sheet = openAddSheet(fragment)
        val til = sheet.findViewById<TextInputLayout>(R.id.tilAccount)
        fill(sheet, "Bank of Maldives · $HASSAN", "")
        // An empty account is refused without a server round trip, so one idle is enough.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Enter an account number", til.error)
        fill(sheet, "Bank of Maldives · $HASSAN", "7730009999999", "Nobody")
        // An unknown account is refused only after the lookup, so the test waits for the error.
        waitUntil { til.error != null }
        assertEquals("Account not found", til.error)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.cardResult).visibility)
        // The refused contact was not saved: the server list holds only the seeded one.
        assertEquals(listOf("Shifa"), bmlOnServer())
    }

    @Test
    fun deletingRemovesContactAtTheBankAndFromTheList() {
        val (activity, fragment) = openContacts()
        // One BML contact and one MIB contact, so each bank's delete path runs.
        for (name in listOf("Shifa", "Mariyam")) {
            rows(currentPage(fragment.requireView()), R.id.tvContactName).getValue(name).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The details sheet is a child fragment tagged contact_details.
            val details = fragment.childFragmentManager.findFragmentByTag("contact_details")!!.requireView()
            assertEquals(name, details.findViewById<TextView>(R.id.tvName).text)
            details.findViewById<View>(R.id.btnDelete).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The row is gone once the delete has gone through and the list refreshed.
            waitUntil { name !in shownNames(activity) }
        }
        // No BML contacts remain at the server.
        assertEquals(emptyList<String>(), bmlOnServer())
        // The MIB side is read through any MIB session the app holds.
        val mib = MibContactsClient().fetchContacts(app.anyMibSession()!!).map { it.benefNickName }
        assertFalse("Mariyam" in mib)
    }

    /** Taps the contact's row and then [button] on its details sheet. */
    private fun detailsAction(fragment: ContactsFragment, name: String, button: Int) {
        rows(currentPage(fragment.requireView()), R.id.tvContactName).getValue(name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The details sheet must be open before its button can be found, hence the idle above.
        fragment.childFragmentManager.findFragmentByTag("contact_details")!!.requireView().findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun contactDetailsSendMoneyAddressesTheTransferForm() {
        val (activity, fragment) = openContacts()
        detailsAction(fragment, "Shifa", R.id.btnTransfer)
        // Send money replaces the contacts screen with TransferFragment.
        val transfer = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as TransferFragment
        assertEquals("Shifa", transfer.binding.tvToAccountName.text.toString())
        // The subtitle joins the bank name and the account number.
        assertEquals("Bank of Maldives · 7730000140011", transfer.binding.tvToBankBic.text.toString())
    }

    @Test
    fun contactDetailsShowItsPayMvQr() {
        val (activity, fragment) = openContacts()
        detailsAction(fragment, "Shifa", R.id.btnQr)
        val qr = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PayMvQrFragment
        // The QR arrives as a BitmapDrawable on the card image.
        val bmp = (qr.requireView().findViewById<android.widget.ImageView>(R.id.ivQrCard).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // Decodes the whole bitmap with tryHarder; first() takes the first code found, and the !!
        // fails if none was.
        val text = ZxingCpp.readBitmap(bmp, 0, 0, bmp.width, bmp.height, 0, ZxingCpp.ReaderOptions(tryHarder = true))!!.first().text
        // Parsing the decoded text back checks what a scanner would read, not just that an image
        // is shown.
        val data = PaymvQrParser.parse(text)!!
        assertEquals("7730000140011" to "Aishath Shifa", data.accountNumber to data.merchantName)
    }

    @Test
    fun pickerPostsTheChosenContact() {
        // A recent pick saved before the screen opens, so the picker's first page shows it.
        RecentsCache.save(app, RecentPick("7730000140011", "Shifa", "Bank of Maldives · 7730000140011", "#0066A1", null, false, "BML"))
        val (activity, _) = openContacts()
        var result: Bundle? = null
        // Registered on the activity's manager before the picker is shown, so its result is
        // caught.
        activity.supportFragmentManager.setFragmentResultListener(ContactPickerSheetFragment.REQUEST_KEY, activity) { _, b -> result = b }
        ContactPickerSheetFragment.newInstance("90101480014001000").show(activity.supportFragmentManager, "picker")
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.findFragmentByTag("picker")!!.requireView()
        // Recents come first.
        assertEquals(setOf("Shifa"), rows(currentPage(picker), R.id.tvPrimary).keys)
        val tabs = picker.findViewById<TabLayout>(R.id.sheetCategoryTabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "All" }.select()
        shadowOf(Looper.getMainLooper()).idle()
        // Mariyam is an MIB contact, so the result carries an MIB subtitle, colour and image hash.
        rows(currentPage(picker), R.id.tvPrimary).getValue("Mariyam").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val r = result!!
        assertEquals("90101480035001000", r.getString(ContactPickerSheetFragment.KEY_ACCOUNT_NUMBER))
        assertEquals("Mariyam", r.getString(ContactPickerSheetFragment.KEY_LABEL))
        assertEquals("Maldives Islamic Bank · 90101480035001000", r.getString(ContactPickerSheetFragment.KEY_SUBTITLE))
        assertEquals("#FE860E", r.getString(ContactPickerSheetFragment.KEY_COLOR))
        assertEquals("blue", r.getString(ContactPickerSheetFragment.KEY_IMAGE_HASH))
        // Picking a contact dismisses the sheet.
        assertNull(activity.supportFragmentManager.findFragmentByTag("picker"))
    }

    private companion object {
        /**
         * The BML login used both as the username and in the add sheet's destination label.
         */
        const val HASSAN = "hassan.rasheed"
    }
}
