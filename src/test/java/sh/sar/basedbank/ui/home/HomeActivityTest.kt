package sh.sar.basedbank.ui.home

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.waitUntil

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app get() = RuntimeEnvironment.getApplication() as BasedBankApp
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        BankServer.start()
        val store = CredentialStore(app)
        store.saveMibCredentials("ibrahim.naseem",
            CredentialStore.MibCredentials("ibrahim.naseem", MibLoginFlow.hashPassword("Mib-Pass-01"), "AZTQO3V2R3N2SIUZ"))
        store.saveBmlCredentials("hassan.rasheed", CredentialStore.BmlCredentials("hassan.rasheed", "Bml-Pass-02", "2X6HQAP5PA4RARQS"))
        // A single-profile BML login, stored as the login screen stores it.
        store.saveBmlProfiles("hassan.rasheed", listOf(BmlProfile("hassan.rasheed", "Personal", "Profile", "default", autoActivated = true)))
    }

    private fun startHome(): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { activity.binding.refreshIndicator.visibility == View.GONE }
        return activity
    }

    @Test
    fun dashboardShowsEveryBanksAccounts() {
        val activity = startHome()
        assertTrue(activity.supportFragmentManager.findFragmentById(sh.sar.basedbank.R.id.fragmentContainer) is DashboardFragment)
        val numbers = activity.viewModel.accounts.value!!.map { it.accountNumber }
        assertTrue(numbers.containsAll(listOf("90101480014001000", "7730000350011")))
        val dashboard = activity.supportFragmentManager.findFragmentById(sh.sar.basedbank.R.id.fragmentContainer)!!
        val total = dashboard.requireView().findViewById<android.widget.TextView>(sh.sar.basedbank.R.id.tvMvrBalance).text.toString()
        assertTrue(total, total.startsWith("MVR") && total.any { it in '1'..'9' })
        assertEquals(View.GONE, activity.binding.connectivityBanner.visibility)
    }

    @Test
    fun serverErrorShowsTheBanner() {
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
        NavCustomization.saveNavMode(prefs, NavCustomization.NAV_MODE_BOTTOM)
        activity.applyNavMode()
        assertEquals(View.VISIBLE, activity.binding.bottomNavigation.visibility)
        assertEquals(5, activity.binding.bottomNavigation.menu.size())
        assertTrue(prefs.getBoolean("bottom_nav", false))
        activity.binding.bottomNavigation.selectedItemId = sh.sar.basedbank.R.id.nav_more
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(sh.sar.basedbank.R.id.fragmentContainer) is MoreFragment)

        NavCustomization.saveNavMode(prefs, NavCustomization.NAV_MODE_CIRCULAR)
        activity.applyNavMode()
        assertEquals(View.GONE, activity.binding.bottomNavigation.visibility)
        assertEquals(5, activity.binding.circularNav.childCount)
        assertFalse(prefs.getBoolean("bottom_nav", true))
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.binding.drawerLayout.getDrawerLockMode(GravityCompat.START))
    }

    @Test
    fun autolockLocksAfterTheIdleTime() {
        CredentialStore(app).saveSecurityHash("hash")
        prefs.edit().putString("security_method", "pin").putInt(HomeActivity.PREF_AUTOLOCK_SECONDS, 30).commit()
        app.isUnlocked = true
        val activity = startHome()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LockActivity::class.java.name, next.component!!.className)
        assertFalse(app.isUnlocked)
    }
}
