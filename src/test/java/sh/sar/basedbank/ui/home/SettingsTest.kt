/*
 * Drives the Settings section of the home screen under Robolectric, against a local bank server
 * started for each test. setUp saves one MIB login and one BML login with two profiles. Each test
 * starts HomeActivity through startHome, which waits for the first refresh to end, then reaches a
 * settings screen through openSetting, which taps a row of the settings list by its index. The
 * View helpers walk the opened fragment's view tree and find buttons and profile switches by their
 * visible text, so they depend on labels rather than ids. Results are checked in the
 * CredentialStore, in shared preferences, in the view model's account list and on screen after the
 * main looper is idled.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.LockActivity
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.ui.onboarding.SecuritySetupFragment
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.NotificationsCache
import sh.sar.basedbank.util.ReceiptStore
import sh.sar.basedbank.util.Totp
import sh.sar.basedbank.waitUntil

/** Settings: logins (order, profiles, removal, business activation), security and storage. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * These are getters rather than stored values, so each read sees the Application of the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BasedBankApp
    /**
     * The security method and the autolock length that these tests check are kept in this file.
     */
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    private val store get() = CredentialStore(app)
    /**
     * Kept as a field because setUp saves it as the login's second profile and hides its id, and a
     * test later finds its switch by this display name.
     */
    private val business = BmlProfile("77553b29-8e77-43d0-9b04-3e0c82790185", "Shifa Holdings Pvt Ltd", "Business", "business")

    @Before
    fun setUp() {
        // The view-model factory keeps the Application it was first made with in a static, but each
        // test has its own: HomeViewModel would read the login order of an earlier test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // The keystore and the bank server are set up before any credential is written and before
        // any activity is built.
        AndroidKeyStoreStub.install()
        BankServer.start()
        // The MIB password goes through MibLoginFlow.hashPassword, while the BML password below is
        // saved as typed. Each login also gets its TOTP seed.
        store.saveMibCredentials("ibrahim.naseem",
            CredentialStore.MibCredentials("ibrahim.naseem", MibLoginFlow.hashPassword("Mib-Pass-01"), "AZFTD3D9B6P7RWQG"))
        // Stored as the login screen stores a two-profile login whose business profile was left inactive.
        store.saveBmlCredentials("aishath.shifa", CredentialStore.BmlCredentials("aishath.shifa", "Bml-Pass-01", "S4SZCJRORZU16UIA"))
        // There are two profiles, a personal one and the business field. Only the second is
        // hidden, just below.
        store.saveBmlProfiles("aishath.shifa", listOf(
            BmlProfile("d57ac6a7-5106-4ca8-bad9-76eb913a43fc", "Aishath Shifa", "Personal", "default"), business))
        store.setHiddenBmlProfileIds("aishath.shifa", setOf(business.profileId))
    }

    /**
     * Runs every task already queued on the main looper, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds HomeActivity through its full lifecycle. It returns only once the refresh indicator
     * is gone, that is, once the first account load has ended.
     */
    private fun startHome(): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { activity.binding.refreshIndicator.visibility == View.GONE }
        return activity
    }

    /**
     * Uses the same wait as startHome, for the refreshes that settings actions start later.
     */
    private fun HomeActivity.refreshed() = waitUntil { binding.refreshIndicator.visibility == View.GONE }

    /** Opens Settings and taps its [row]-th entry (0 logins, 2 security, 4 storage). */
    private fun HomeActivity.openSetting(row: Int): View {
        // Settings must be the current destination before its list can be found.
        navigateTo(R.id.nav_settings)
        idle()
        // The child index is the row. A row past the end of the list gives null, and the click
        // then throws.
        findViewById<LinearLayout>(R.id.settingsList).getChildAt(row).performClick()
        idle()
        // The tapped row replaces the content of fragmentContainer, so this view belongs to the
        // settings screen just opened.
        return supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
    }

    /**
     * Walks the tree in pre-order: the view itself first, then every descendant, depth first. A
     * view that is not a ViewGroup yields only itself.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Matches the label exactly and only among buttons that are shown, so hidden copies don't
     * count. nth picks among duplicates in tree order, and an nth past the last match throws.
     */
    private fun View.button(text: String, nth: Int = 0): Button =
        all().filterIsInstance<Button>().filter { it.text.toString() == text && it.isShown }[nth]

    /** The switch on the row that shows [profile]'s name. */
    private fun View.profileSwitch(profile: String): MaterialSwitch =
        all().filterIsInstance<TextView>().first { it.text == profile }.let { (it.parent as ViewGroup).all() }
            .filterIsInstance<MaterialSwitch>().single()

    /**
     * Switches to the home tab, then returns the number text of the first card child of the list.
     */
    private fun HomeActivity.dashboardFirstCard(): String {
        navigateTo(R.id.nav_home)
        idle()
        val cards = findViewById<RecyclerView>(R.id.rvCards)
        return cards.getChildAt(0).findViewById<TextView>(R.id.tvCardNumber).text.toString()
    }

    /**
     * The dashboard shows cards in login order. With MIB first, an MIB card leads; after MIB is
     * moved down, a BML card comes first.
     */
    @Test
    fun movingALoginDownPutsTheOtherFirstOnTheDashboard() {
        val activity = startHome()
        // MIB cards come after the accounts.
        waitUntil { !activity.viewModel.mibCards.value.isNullOrEmpty() }
        // Keeps only the three BML card types. formatMasked puts their numbers in the masked form
        // a card shows, so the text comparisons below can match.
        val bmlCards = activity.viewModel.accounts.value!!.filter { it.profileType == "BML_CREDIT" || it.profileType == "BML_DEBIT" || it.profileType == "BML_PREPAID" }
            .map { CardsFragment.formatMasked(it.accountNumber) }
        assertFalse(activity.dashboardFirstCard() in bmlCards)

        // Row 0 opens the logins screen. The first shown move-down button is on the first login
        // row, which is MIB's.
        activity.openSetting(0).button(activity.getString(R.string.settings_login_move_down)).performClick()
        idle()
        // Each login is stored as a bank prefix plus its username, now with BML before MIB.
        assertEquals(listOf("bml_aishath.shifa", "mib_ibrahim.naseem"), store.getLoginOrder())
        assertEquals("BML", activity.viewModel.accounts.value!!.first().bank)
        assertTrue(activity.dashboardFirstCard() in bmlCards)
    }

    @Test
    fun switchingAProfileOffHidesItsAccounts() {
        val activity = startHome()
        // An account of the MIB business profile is listed before the switch is touched.
        assertTrue(activity.viewModel.accounts.value!!.any { it.accountNumber == "90101480024001000" })

        activity.openSetting(0).profileSwitch("Naseem Enterprises").performClick()
        idle()
        // The hidden set now holds the MIB profile id of the row that was switched off.
        assertEquals(setOf("2048377"), store.getHiddenMibProfileIds("ibrahim.naseem"))
        // Checked both before and after a refresh. The account leaves the list at once, and the
        // next load from the server keeps it out while the other MIB account stays.
        assertFalse(activity.viewModel.accounts.value!!.any { it.accountNumber == "90101480024001000" })
        activity.refreshed()
        val numbers = activity.viewModel.accounts.value!!.map { it.accountNumber }
        assertFalse("90101480024001000" in numbers)
        assertTrue("90101480014001000" in numbers)
    }

    /**
     * Turning on the hidden business profile runs its activation: first a channel dialog, then an
     * OTP dialog. After that the switch turns on and the profile is no longer hidden.
     */
    @Test
    fun switchingOnAnInactiveBusinessProfileAsksForItsOtp() {
        val activity = startHome()
        val toggle = activity.openSetting(0).profileSwitch("Shifa Holdings Pvt Ltd")
        toggle.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The channel list, then the code: the bank takes the user's TOTP after a channel is asked.
        val channels = ShadowDialog.getLatestDialog() as AlertDialog
        channels.window!!.decorView.all().filterIsInstance<TextView>()
            .first { it.text.startsWith("SMS") }.performClick()
        // The second dialog is told apart by identity, because the channel dialog can stay the
        // latest one for a while.
        waitUntil { ShadowDialog.getLatestDialog() !== channels && ShadowDialog.getLatestDialog()?.isShowing == true }
        val otp = ShadowDialog.getLatestDialog() as AlertDialog
        // The code comes from the BML seed saved in setUp.
        otp.window!!.decorView.all().filterIsInstance<EditText>().single()
            .setText(Totp.generate("S4SZCJRORZU16UIA"))
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The switch flips only once the code is accepted, so this also waits for that request.
        waitUntil { toggle.isChecked }
        assertEquals(emptySet<String>(), store.getHiddenBmlProfileIds("aishath.shifa"))
        // An account of the newly activated profile then shows up in the list.
        waitUntil { activity.viewModel.accounts.value!!.any { it.accountNumber == "7730000240011" } }
    }

    /**
     * Removing the BML login clears its credentials, its place in the login order, its saved
     * profiles, its live accounts and its cached accounts. The MIB data stays.
     */
    @Test
    fun removingALoginRemovesItsData() {
        val activity = startHome()
        val logins = activity.openSetting(0)
        // Rows follow the login order: MIB first, so the second "Remove login" is BML's.
        logins.button(activity.getString(R.string.settings_login_remove), nth = 1).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertFalse(store.hasBmlCredentials())
        assertEquals(listOf("mib_ibrahim.naseem"), store.getLoginOrder())
        assertTrue(store.loadBmlProfiles("aishath.shifa").isEmpty())
        activity.refreshed()
        assertTrue(activity.viewModel.accounts.value!!.none { it.bank == "BML" })
        assertTrue(activity.viewModel.accounts.value!!.any { it.bank == "MIB" })
        // The account cache for that username is emptied as well, not only the live list.
        assertTrue(AccountCache.loadBml(app, listOf("aishath.shifa")).isEmpty())
    }

    /**
     * Taps one shown button per character, so each character must be a key label on screen. For
     * example, "1234" taps 1, 2, 3 and 4 in turn.
     */
    private fun View.type(keys: String) = keys.forEach { button(it.toString()).performClick() }

    @Test
    fun changingThePinLetsTheNewOneUnlock() {
        // The app starts with PIN 1234 already set and marked unlocked, so the home screen opens
        // without going to the lock screen.
        store.saveSecurityHash(SecuritySetupFragment.hashSecret("1234"))
        prefs.edit().putString("security_method", "pin").commit()
        app.isUnlocked = true
        val activity = startHome()
        // The same button id is clicked twice. The first click is on the security settings screen
        // and opens the setup screen; the second is on that setup screen.
        activity.openSetting(2).findViewById<View>(R.id.btnChangeLock).performClick()
        idle()
        val setup = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
        setup.findViewById<View>(R.id.btnChangeLock).performClick()
        setup.findViewById<View>(R.id.cardPin).performClick()
        // The new PIN is typed twice, once to enter it and once to confirm it, each time followed
        // by OK.
        setup.type("5678"); setup.button("OK").performClick()
        setup.type("5678"); setup.button("OK").performClick()
        idle()
        // Done, the setup goes back to the security settings.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is SettingsSecurityFragment)

        // With the app locked, a fresh LockActivity must refuse the old 1234 and accept 5678.
        app.isUnlocked = false
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        val root = lock.findViewById<View>(android.R.id.content)
        root.type("1234"); root.button("OK").performClick()
        assertFalse(app.isUnlocked)
        root.type("5678"); root.button("OK").performClick()
        assertTrue(app.isUnlocked)
    }

    @Test
    fun autolockTimeIsStoredAndHonoured() {
        store.saveSecurityHash(SecuritySetupFragment.hashSecret("1234"))
        prefs.edit().putString("security_method", "pattern").commit()
        app.isUnlocked = true
        // Biometrics are reported as unavailable. The security screen must then show its switch
        // disabled, with the hint visible.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val activity = startHome()
        val security = activity.openSetting(2)
        // Row 2 opens the security screen, and the 3-minute button stores 3 × 60 = 180 seconds.
        security.findViewById<View>(R.id.btnAutolock3m).performClick()
        assertEquals(180, prefs.getInt(HomeActivity.PREF_AUTOLOCK_SECONDS, 0))
        // No biometrics on this device, and no auto-unlock for a pattern.
        assertFalse(security.findViewById<View>(R.id.switchBiometrics).isEnabled)
        assertEquals(View.VISIBLE, security.findViewById<View>(R.id.tvBiometricsHint).visibility)
        assertFalse(security.findViewById<View>(R.id.switchAutoUnlockPin).isEnabled)
        security.findViewById<View>(R.id.switchBlockScreenshots).performClick()
        // Blocking screenshots sets FLAG_SECURE on the activity's window right away, with no
        // restart.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // The user's next touch starts the idle time over with the new length.
        activity.onUserInteraction()
        // 175 idle seconds is under the 180-second limit, so nothing starts. Another 16 seconds
        // makes 191, past the limit, and LockActivity is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(175))
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(LockActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun everySettingsRowOpensItsScreen() {
        // Rows 0 to 5 map in order onto these six screens, so this list must follow the order of
        // the settings list.
        val activity = startHome()
        val screens = listOf(SettingsLoginsFragment::class, SettingsAppearanceFragment::class, SettingsSecurityFragment::class,
            SettingsNotificationsFragment::class, SettingsStorageFragment::class, SettingsAboutFragment::class)
        screens.forEachIndexed { row, screen ->
            activity.openSetting(row)
            assertEquals(screen, activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!::class)
        }
    }

    @Test
    fun clearingTheCacheEmptiesEveryCache() {
        val activity = startHome()
        // A receipt and a read-notification id are stored, so the clear has something to remove
        // from each cache.
        ReceiptStore.save(app, TransferReceiptData("MIB", "10.00", "MVR", "Savings", "#000000",
            toLabel = "Mariyam Zahir", toAccount = "90101480035001000", toBank = "MIB", remarks = ""))
        NotificationsCache.addMibReadIds(app, listOf("1"))
        assertTrue(AccountCache.load(app).isNotEmpty())

        // Row 4 is the storage screen.
        activity.openSetting(4).findViewById<View>(R.id.btnClearCache).performClick()
        // Checked before the refresh the button starts has run.
        assertTrue(AccountCache.load(app).isEmpty())
        assertTrue(ReceiptStore.loadAll(app).isEmpty())
        assertTrue(NotificationsCache.getMibReadIds(app).isEmpty())
        // The live account list is emptied too. The refresh the button starts then fills it again
        // from the server.
        assertTrue(activity.viewModel.accounts.value!!.isEmpty())
        activity.refreshed()
        assertTrue(activity.viewModel.accounts.value!!.isNotEmpty())
    }
}
