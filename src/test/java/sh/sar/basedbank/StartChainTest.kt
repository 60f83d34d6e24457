/*
 * Tests the app's start routing under Robolectric by launching MainActivity with an intent action
 * and inspecting the activity it starts next. One test walks onboarding through PIN setup and the
 * notice countdown to the login screen. Two tests feed LockActivity a wrong and then a right PIN
 * or pattern. One test reads the launcher shortcuts from XML and checks the routing extras each
 * one carries, with and without a lock method. Tests share state through the "prefs" file and
 * CredentialStore, which encrypts every value, so the Keystore stub is installed before each test.
 */
package sh.sar.basedbank

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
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
import org.xmlpull.v1.XmlPullParser
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.ui.home.HomeActivity
import sh.sar.basedbank.ui.login.LoginActivity
import sh.sar.basedbank.ui.onboarding.OnboardingActivity
import sh.sar.basedbank.ui.onboarding.PatternView
import sh.sar.basedbank.ui.onboarding.SecuritySetupFragment
import sh.sar.basedbank.util.CredentialStore

/** The start chain: launcher → onboarding → login, and launcher → lock → home. */
@RunWith(RobolectricTestRunner::class)
class StartChainTest {

    /**
     * Cast to BasedBankApp so the tests can read isUnlocked after a lock screen succeeds.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BasedBankApp
    /**
     * The file the SecurityPrefs keys and onboarding_done live in, reopened on each access.
     */
    private val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    @Before fun keyStore() = AndroidKeyStoreStub.install()

    /**
     * Advances the main looper's clock by ms and runs the tasks posted in that time, so delays and
     * countdowns finish without real waiting.
     */
    private fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first search for the first shown Button whose text matches exactly. runCatching
     * swallows the NoSuchElementException from a branch without a match so the next child is
     * tried. The search throws only when no branch matches.
     */
    private fun View.button(text: String): Button {
        if (this is Button && this.text.toString() == text && isShown) return this
        if (this is ViewGroup) for (i in 0 until childCount) runCatching { return getChildAt(i).button(text) }
        throw NoSuchElementException(text)
    }

    /**
     * Clicks the keypad button labelled with each character in turn, so "1234" is four presses.
     */
    private fun View.type(keys: String) = keys.forEach { button(it.toString()).performClick() }

    /**
     * Returns the Intent that MainActivity started for this action, or null if it started nothing.
     */
    private fun launch(action: String = Intent.ACTION_MAIN): Intent? {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).setAction(action)).setup().get()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun firstStartRunsOnboardingAndSettingAPinLeadsToLogin() {
        // Nothing is stored yet, so the launcher must route to onboarding.
        val toOnboarding = launch()!!
        assertEquals(OnboardingActivity::class.java.name, toOnboarding.component!!.className)

        val activity = Robolectric.buildActivity(OnboardingActivity::class.java, toOnboarding).setup().get()
        settle()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        val next = activity.findViewById<Button>(R.id.btnNext)
        next.performClick(); settle()
        assertEquals(1, pager.currentItem)
        // Page 1 is the security setup, and Next stays disabled until a lock method is configured.
        assertFalse(next.isEnabled)

        val setup = activity.supportFragmentManager.fragments.filterIsInstance<SecuritySetupFragment>().single().requireView()
        setup.findViewById<View>(R.id.cardPin).performClick()
        // The first entry sets the PIN and the second confirms it; only then does the configured
        // view appear.
        setup.type("1234"); setup.button("OK").performClick()
        setup.type("1234"); setup.button("OK").performClick()
        assertTrue(setup.findViewById<View>(R.id.viewConfigured).isShown)
        assertTrue(next.isEnabled)

        next.performClick(); settle()
        next.performClick(); settle()
        // Two more Next clicks from page 1 reach page 3, the notice page.
        assertEquals(3, pager.currentItem)
        val getStarted = activity.findViewById<Button>(R.id.btnGetStarted)
        assertFalse(getStarted.isEnabled)
        // Reading the notice to its end starts the countdown.
        val notice = activity.supportFragmentManager.fragments.single { it.isResumed }.requireView()
            .findViewById<ScrollView>(R.id.scrollView)
        notice.scrollTo(0, notice.getChildAt(0).height)
        settle(1000)
        // One second after scrolling to the end, the countdown has not finished.
        assertFalse(getStarted.isEnabled)
        settle(5000)
        // Six seconds in total have passed since the scroll, so the countdown has finished and Get
        // started is enabled.
        assertTrue(getStarted.isEnabled)
        getStarted.performClick()

        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The method goes to plain prefs, while the PIN's hash goes to CredentialStore's encrypted
        // entry.
        assertEquals("pin", prefs.getString("security_method", null))
        assertEquals(SecuritySetupFragment.hashSecret("1234"), CredentialStore(app).loadSecurityHash())
        assertTrue(prefs.getBoolean("onboarding_done", false))
    }

    /**
     * Stores one MIB login, the lock hash and the method. commit() writes them synchronously
     * before the launch reads them. A shortcut action is used so the tests can check that its
     * destination survives the lock screen.
     */
    private fun lockedWith(method: String, hash: String): Intent {
        CredentialStore(app).saveMibCredentials("ali", CredentialStore.MibCredentials("ali", "HASH", "SEED"))
        CredentialStore(app).saveSecurityHash(hash)
        prefs.edit().putBoolean("onboarding_done", true).putString("security_method", method).commit()
        val toLock = launch("sh.sar.basedbank.OPEN_TRANSFER")!!
        assertEquals(LockActivity::class.java.name, toLock.component!!.className)
        return toLock
    }

    /**
     * The transfer destination from the original launch must reach HomeActivity. The app must be
     * marked unlocked, and the lock screen must close itself.
     */
    private fun assertOpensHomeWithExtras(lock: LockActivity) {
        val home = shadowOf(lock).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals(R.id.nav_transfer, home.getIntExtra("nav_destination", -1))
        assertTrue(app.isUnlocked)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun lockRefusesAWrongPinAndOpensHomeWithTheRightOne() {
        val lock = Robolectric.buildActivity(LockActivity::class.java,
            lockedWith("pin", SecuritySetupFragment.hashSecret("1234"))).setup().get()
        val root = lock.findViewById<View>(android.R.id.content)

        root.type("9999"); root.button("OK").performClick()
        assertEquals(lock.getString(R.string.lock_wrong_pin), lock.findViewById<TextView>(R.id.tvPinTitle).text)
        assertFalse(app.isUnlocked)
        // A wrong PIN shows the error title and starts no activity.
        assertNull(shadowOf(lock).nextStartedActivity)

        root.type("1234"); root.button("OK").performClick()
        assertOpensHomeWithExtras(lock)
    }

    @Test
    fun lockRefusesAWrongPatternAndOpensHomeWithTheRightOne() {
        val lock = Robolectric.buildActivity(LockActivity::class.java,
            lockedWith("pattern", SecuritySetupFragment.hashPattern(listOf(0, 1, 2, 5)))).setup().get()
        settle()
        val pattern = lock.findViewById<PatternView>(R.id.patternView)
        // Drags a finger across the cells of the 3x3 grid.
        fun draw(vararg cells: Int) {
            // Each cell is a third of the view's width. Cell c is centred at column c % 3 and row
            // c / 3, so cell 5 lands at (2.5 × side, 1.5 × side).
            val side = pattern.width / 3f
            val t = SystemClock.uptimeMillis()
            cells.forEachIndexed { i, c ->
                val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
                pattern.dispatchTouchEvent(MotionEvent.obtain(t, t, action, side * (c % 3 + 0.5f), side * (c / 3 + 0.5f), 0))
            }
            // The UP event ends the gesture, and the view then checks the drawn cells against the
            // stored pattern.
            pattern.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
        }

        // The stored pattern is 0, 1, 2, 5, so this vertical path down the left column is refused.
        draw(0, 3, 6, 7)
        assertEquals(lock.getString(R.string.lock_wrong_pattern), lock.findViewById<TextView>(R.id.tvPatternStatus).text)
        assertFalse(app.isUnlocked)
        assertNull(shadowOf(lock).nextStartedActivity)

        draw(0, 1, 2, 5)
        assertOpensHomeWithExtras(lock)
    }

    @Test
    fun eachLauncherShortcutReachesItsDestinationUnlockedAndLocked() {
        // What each action must carry on: destination, auto_scan, auto_tap_mode.
        val expected = mapOf(
            "sh.sar.basedbank.OPEN_TRANSFER" to Triple(R.id.nav_transfer, false, false),
            "sh.sar.basedbank.OPEN_SCAN_QR" to Triple(R.id.nav_transfer, true, false),
            "sh.sar.basedbank.OPEN_PAY_WITH_CARD" to Triple(R.id.nav_pay_with_card, false, false),
            "sh.sar.basedbank.TAP_TO_PAY" to Triple(R.id.nav_pay_with_card, false, true),
        )
        // The shortcuts' intents, read as a launcher reads them.
        val ns = "http://schemas.android.com/apk/res/android"
        val xml = app.resources.getXml(R.xml.shortcuts)
        val shortcuts = mutableListOf<Intent>()
        // Collects the action and target class of every intent element in shortcuts.xml.
        while (xml.next() != XmlPullParser.END_DOCUMENT) if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")
            shortcuts += Intent(xml.getAttributeValue(ns, "action"))
                .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
        // Set equality fails on both a missing and an unexpected shortcut action.
        assertEquals(expected.keys, shortcuts.map { it.action }.toSet())

        CredentialStore(app).saveMibCredentials("ali", CredentialStore.MibCredentials("ali", "HASH", "SEED"))
        prefs.edit().putBoolean("onboarding_done", true).commit()
        // The first pass has no lock method, so shortcuts route straight to HomeActivity. After
        // security_method is set to "pin", the same shortcuts must route through LockActivity with
        // the same extras.
        for (target in listOf(HomeActivity::class.java, LockActivity::class.java)) {
            if (target == LockActivity::class.java) prefs.edit().putString("security_method", "pin").commit()
            for (shortcut in shortcuts) {
                // Every shortcut enters through MainActivity, which does the routing.
                assertEquals(ComponentName(app, MainActivity::class.java), shortcut.component)
                val next = shadowOf(Robolectric.buildActivity(MainActivity::class.java, shortcut).setup().get()).nextStartedActivity
                val (dest, scan, tap) = expected.getValue(shortcut.action!!)
                assertEquals(target.name, next.component!!.className)
                assertEquals(dest, next.getIntExtra("nav_destination", -1))
                assertEquals(scan, next.getBooleanExtra("auto_scan", false))
                assertEquals(tap, next.getBooleanExtra("auto_tap_mode", false))
            }
        }
    }
}
