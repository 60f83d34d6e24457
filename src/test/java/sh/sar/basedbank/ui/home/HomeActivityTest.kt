/*
 * Drives HomeActivity under Robolectric against the local BankServer stub, with the key store
 * stubbed and one Mib and one Bml login written through CredentialStore before each test. Each
 * test builds the activity through startHome, which waits for the refresh indicator to be GONE so
 * that the first account load has finished before any assertion runs. The tests then check the
 * dashboard, the connectivity banner after a server error, switching nav modes through
 * NavCustomization, every drawer destination, a shared QR image routed through MainActivity, and
 * the autolock timer. Fragment changes are asserted only after the main looper is idled, because
 * the transactions run as posted work.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.Duration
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
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.LockActivity
import sh.sar.basedbank.MainActivity
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.waitUntil

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * This is a getter, so each read returns the application of the current test's Robolectric
     * environment.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BasedBankApp
    /**
     * This is the same "prefs" file that the nav mode, onboarding and autolock settings below are
     * written to.
     */
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // The key store stub is installed before any CredentialStore use, because credentials are
        // saved just below.
        AndroidKeyStoreStub.install()
        BankServer.start()
        val store = CredentialStore(app)
        // The Mib password is stored as its MibLoginFlow.hashPassword hash, while the Bml password
        // on the next line is stored as given.
        store.saveMibCredentials("ibrahim.naseem",
            CredentialStore.MibCredentials("ibrahim.naseem", MibLoginFlow.hashPassword("Mib-Pass-01"), "AZFTD3D9B6P7RWQG"))
        store.saveBmlCredentials("hassan.rasheed", CredentialStore.BmlCredentials("hassan.rasheed", "Bml-Pass-02", "2X8YBTP5QX2BRAPU"))
        // A single-profile BML login, stored as the login screen stores it.
        store.saveBmlProfiles("hassan.rasheed", listOf(BmlProfile("hassan.rasheed", "Personal", "Profile", "default", autoActivated = true)))
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then covers the
     * account fetch, which ends with the indicator hidden.
     */
    private fun startHome(): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { activity.binding.refreshIndicator.visibility == View.GONE }
        return activity
    }

    @Test
    fun dashboardShowsEveryBanksAccounts() {
        val activity = startHome()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is DashboardFragment)
        // The account numbers of both logins must be present, one from each bank stub.
        val numbers = activity.viewModel.accounts.value!!.map { it.accountNumber }
        assertTrue(numbers.containsAll(listOf("90101480014001000", "7730000350011")))
        val dashboard = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        val total = dashboard.requireView().findViewById<android.widget.TextView>(R.id.tvMvrBalance).text.toString()
        // The total text is passed as the failure message. It must start with the currency and
        // hold a nonzero digit, so a total of all zeros fails.
        assertTrue(total, total.startsWith("MVR") && total.any { it in '1'..'9' })
        assertEquals(View.GONE, activity.binding.connectivityBanner.visibility)
    }

    @Test
    fun serverErrorShowsTheBanner() {
        // Only the dashboard path fails, with 503 and an empty body, so the other bank's fetch
        // still succeeds.
        BankServer.answer("/internetbanking/api/mobile/dashboard", 503, "")
        val activity = startHome()
        assertEquals(View.VISIBLE, activity.binding.connectivityBanner.visibility)
        assertTrue(activity.binding.connectivityBanner.text.contains("BML", ignoreCase = true))
        // MIB still answered, so its accounts are there.
        assertTrue(activity.viewModel.accounts.value!!.any { it.bank == "MIB" })
    }

    @Test
    fun navModesSwitch() {
        val activity = startHome()
        assertTrue(activity.binding.drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED)
        // The mode is saved to prefs first because applyNavMode is called right after it; without
        // the save, the old mode would still be applied.
        NavCustomization.saveNavMode(prefs, NavCustomization.NAV_MODE_BOTTOM)
        activity.applyNavMode()
        assertEquals(View.VISIBLE, activity.binding.bottomNavigation.visibility)
        assertEquals(5, activity.binding.bottomNavigation.menu.size())
        // Bottom mode sets the "bottom_nav" flag to true and circular mode below sets it to false,
        // so the flag follows the saved mode.
        assertTrue(prefs.getBoolean("bottom_nav", false))
        activity.binding.bottomNavigation.selectedItemId = R.id.nav_more
        // Selecting a bottom item commits the fragment change on the main looper, so the looper
        // must be idled before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is MoreFragment)

        NavCustomization.saveNavMode(prefs, NavCustomization.NAV_MODE_CIRCULAR)
        activity.applyNavMode()
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        assertEquals(5, activity.binding.circularNav.childCount)
        assertFalse(prefs.getBoolean("bottom_nav", true))
        // Circular mode locks the drawer closed, whereas the default mode checked at the start
        // leaves it unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.binding.drawerLayout.getDrawerLockMode(GravityCompat.START))
    }

    @Test
    fun everyDestinationOpens() {
        val activity = startHome()
        val expected = mapOf(
            R.id.nav_accounts to AccountsFragment::class, R.id.nav_contacts to ContactsFragment::class,
            R.id.nav_transfer to TransferFragment::class, R.id.nav_pay_mv_qr to PayMvQrFragment::class,
            R.id.nav_transfer_history to TransferHistoryFragment::class, R.id.nav_finances to FinancingFragment::class,
            R.id.nav_pay_with_card to CardsFragment::class, R.id.nav_otp to OtpFragment::class,
            R.id.nav_settings to SettingsFragment::class, R.id.nav_home to DashboardFragment::class,
        )
        // Each entry is opened through the drawer menu's action and checked by its exact class.
        // nav_home comes last, so the loop ends back on the dashboard.
        for ((id, cls) in expected) {
            activity.binding.navView.menu.performIdentifierAction(id, 0)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(cls.java, activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass)
        }
        // The activities destination is a bottom sheet found by its tag, not a fragment in the
        // container.
        activity.navigateTo(R.id.nav_activities)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("notifications") is NotificationsSheetFragment)
    }

    @Test
    fun sharedQrImageOpensTheTransferForItsCode() {
        // commit() writes the flag synchronously, so it is already stored when MainActivity is
        // built.
        prefs.edit().putBoolean("onboarding_done", true).commit()
        val code = "https://pay.bml.com.mv/app/SEAGULL-ORDER-42"
        // The ZXing bit matrix is copied pixel by pixel, black for set modules and white
        // otherwise, into a 300 by 300 bitmap that is saved as a PNG in the cache dir.
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300)
        val image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) image.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File(app.cacheDir, "shared.png").apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // A file Uri is sent as EXTRA_STREAM, the same shape a share from another app takes.
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        val main = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        // MainActivity is expected to decode the image and start the next activity with the text
        // in "share_qr_text". That intent is then used to build HomeActivity.
        val home = shadowOf(main).nextStartedActivity
        assertEquals(code, home.getStringExtra("share_qr_text"))

        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        val transfer = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as TransferFragment
        // The transfer screen looks the code up at BML and fixes the request's amount.
        waitUntil { transfer._binding?.etAmount?.text.toString() == "86.50" }
        // A fixed amount leaves the amount field disabled.
        assertFalse(transfer.binding.etAmount.isEnabled)
    }

    @Test
    fun autolockLocksAfterTheIdleTime() {
        CredentialStore(app).saveSecurityHash("hash")
        // The setup is a stored security hash, method "pin" and 30 seconds of autolock.
        prefs.edit().putString("security_method", "pin").putInt(HomeActivity.PREF_AUTOLOCK_SECONDS, 30).commit()
        // The app starts out unlocked, so the final assertion shows the timer turning it to
        // locked.
        app.isUnlocked = true
        val activity = startHome()
        // After 29 seconds nothing has started yet. 11 more seconds, 40 in all, pass the 30-second
        // limit, after which LockActivity must be started and isUnlocked must be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LockActivity::class.java.name, next.component!!.className)
        assertFalse(app.isUnlocked)
    }
}
