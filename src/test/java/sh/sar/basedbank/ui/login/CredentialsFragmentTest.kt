/*
 * Drives the login activity under Robolectric against the local bank server. Each test taps a
 * bank's card, fills the form and signs in, then waits until the activity finishes or shows its
 * error. It then checks which activity started next and what CredentialStore, AccountCache and the
 * app's session maps now hold. setUp installs the keystore provider before the server is reset
 * from its seed, so the store can encrypt and every test starts from the same seeded users. The
 * usernames, passwords and TOTP seeds typed here must match that seed for the server to accept
 * them.
 */
package sh.sar.basedbank.ui.login

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.core.view.isVisible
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
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.ui.home.HomeActivity
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp
import sh.sar.basedbank.waitUntil

/** Sign-in from the bank cards against the local bank server, with the users of stubs/bank-seed.json. */
@RunWith(RobolectricTestRunner::class)
class CredentialsFragmentTest {

    /**
     * A getter, so each use reads the application of the test now running rather than one captured
     * when the class was built.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Must come before anything builds a CredentialStore, since the store encrypts with a key
        // from the "AndroidKeyStore" provider.
        AndroidKeyStoreStub.install()
        // Resets every bank from the seed file, so logins saved or sessions opened by an earlier
        // test do not carry over on the server side.
        BankServer.start()
    }

    /** The login screen with the bank's card tapped, as the user reaches the form. */
    private fun openBank(card: Int): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(card).performClick()
        // Runs the work the click posted to the main thread, so the bank's form is showing before
        // the test types into it.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private val LoginActivity.error get() = findViewById<TextView>(R.id.tvError)

    private fun LoginActivity.signIn() {
        findViewById<View>(R.id.btnLogin).performClick()
        // Blocks until the login ends either way: isFinishing on success, or the error view
        // becoming visible on failure.
        waitUntil { isFinishing || error.isVisible }
    }

    private fun LoginActivity.assertWentHome() {
        // Compares the shown error text with "" rather than only asserting it is hidden, so a
        // failed login reports the server's message.
        assertEquals("", if (error.isVisible) error.text.toString() else "")
        assertTrue(isFinishing)
        val next = shadowOf(this).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masks the intent's flags so only these two are checked: both must be set, and any other
        // flags are allowed.
        assertEquals(flags, next.flags and flags)
    }

    /** The first view under this one that [match] accepts. */
    private fun View.find(match: (View) -> Boolean): View? = when {
        // Pre-order, depth-first: a view is tested before its children, and the first match in
        // child order wins.
        match(this) -> this
        this is ViewGroup -> children.firstNotNullOfOrNull { it.find(match) }
        else -> null
    }

    private fun showingDialog(after: android.app.Dialog? = null): AlertDialog {
        // The latest dialog stays the earlier one until the next is shown, so passing [after]
        // skips it and waits for a new, showing dialog.
        waitUntil { ShadowDialog.getLatestDialog().let { it != null && it !== after && it.isShowing } }
        // Throws ClassCastException if the latest dialog is not an appcompat AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun eachBankCardSignsInAndStoresTheLogin() {
        openBank(R.id.cardMib).run {
            type(R.id.etUsername, "ibrahim.naseem")
            type(R.id.etPassword, "Mib-Pass-01")
            type(R.id.etOtpSeed, "AZFTD3D9B6P7RWQG")
            // A valid seed shows its live code.
            assertTrue(findViewById<View>(R.id.cardOtp).isVisible)
            signIn()
            assertWentHome()
        }
        openBank(R.id.cardBml).run {
            type(R.id.etUsername, "hassan.rasheed")
            type(R.id.etPassword, "Bml-Pass-02")
            // The seed field also takes a whole otpauth URI; the assertions below show only its
            // secret is stored.
            type(R.id.etOtpSeed, "otpauth://totp/BML:hassan?secret=2X8YBTP5QX2BRAPU&issuer=BML")
            signIn()
            assertWentHome()
        }

        val store = CredentialStore(ctx)
        assertEquals(
            CredentialStore.MibCredentials("ibrahim.naseem", MibLoginFlow.hashPassword("Mib-Pass-01"), "AZFTD3D9B6P7RWQG"),
            store.loadMibCredentials("ibrahim.naseem"),
        )
        // The device registered on the first login, so the refresh logs in with the saved keys.
        assertNotNull(store.loadMibKeys("ibrahim.naseem"))
        // The seeded MIB user has two profiles, and both are saved.
        assertEquals(2, store.loadMibProfiles("ibrahim.naseem").size)
        assertTrue(AccountCache.load(ctx).any { it.accountNumber == "90101480024001000" && it.loginTag == "mib_ibrahim.naseem" })

        // The otpauth URI is stored as its bare secret; the single BML profile's id is the username.
        assertEquals(CredentialStore.BmlCredentials("hassan.rasheed", "Bml-Pass-02", "2X8YBTP5QX2BRAPU"), store.loadBmlCredentials("hassan.rasheed"))
        assertNotNull(store.loadBmlSession("hassan.rasheed"))
        assertEquals(3, AccountCache.loadBml(ctx, "hassan.rasheed").size)

        // Tags are the bank prefix and the login id, in the order the logins were made.
        assertEquals(listOf("mib_ibrahim.naseem", "bml_hassan.rasheed"), store.getLoginOrder())
        val app = ctx as BasedBankApp
        // Successful logins also leave a live session in the application, keyed by login id.
        assertEquals(setOf("ibrahim.naseem"), app.mibSessions.keys)
        assertEquals(setOf("hassan.rasheed"), app.bmlSessions.keys)
    }

    @Test
    fun walletCardsSignInAndStoreTheLogin() {
        openBank(R.id.cardFahipay).run {
            type(R.id.etUsername, "A100001")
            type(R.id.etPassword, "Fahi-Pass-01")
            // No seed given: the code field appears only once the server asks for the second factor.
            assertFalse(findViewById<View>(R.id.tilTotpCode).isVisible)
            // Tapped directly, because signIn would wait for finishing or an error, while here the
            // login pauses for the second factor.
            findViewById<View>(R.id.btnLogin).performClick()
            waitUntil { findViewById<View>(R.id.tilTotpCode).isVisible || error.isVisible }
            assertFalse(isFinishing)
            // Nothing is stored until the second factor passes.
            assertFalse(CredentialStore(ctx).hasFahipayCredentials())
            // Computed from the user's seed at test time, so it falls inside the server's window
            // of the previous, current or next period.
            type(R.id.etTotpCode, Totp.generate("PBIDJP3DM5OQ3QUO"))
            signIn()
            assertWentHome()
        }
        openBank(R.id.cardOoredoo).run {
            // The Ooredoo card has no seed row; it signs in with a mobile number and PIN.
            assertFalse(findViewById<View>(R.id.rowOtpSeed).isVisible)
            type(R.id.etUsername, "9771003")
            type(R.id.etPassword, "1357")
            signIn()
            assertWentHome()
        }

        val store = CredentialStore(ctx)
        assertEquals(CredentialStore.FahipayCredentials("A100001", "Fahi-Pass-01"), store.loadFahipayCredentials("A100001"))
        assertNotNull(store.loadFahipaySession("A100001"))
        assertEquals("Aishath Shifa", store.loadFahipayUserProfile("A100001")?.fullName)
        assertEquals(listOf("fahipay_A100001"), AccountCache.loadFahipay(ctx, "A100001").map { it.loginTag })
        // The Ooredoo card stores an M-Faisa login under the mobile number.
        assertEquals(CredentialStore.MfaisaCredentials("9771003", "1357"), store.loadMfaisaCredentials("9771003"))
        assertTrue(AccountCache.loadMfaisa(ctx, "9771003").all { it.loginTag == "mfaisa_9771003" })
        assertEquals(listOf("fahipay_A100001", "mfaisa_9771003"), store.getLoginOrder())
        assertEquals(setOf("9771003"), (ctx as BasedBankApp).mfaisaSessions.keys)
    }

    @Test
    fun bmlBusinessProfileAsksForTheChannelThenTheCode() {
        val activity = openBank(R.id.cardBml)
        activity.type(R.id.etUsername, "aishath.shifa")
        activity.type(R.id.etPassword, "Bml-Pass-01")
        activity.type(R.id.etOtpSeed, "S4LSVDBRWCU37HWX")
        // Tapped directly, because this login pauses on dialogs instead of finishing.
        activity.findViewById<View>(R.id.btnLogin).performClick()

        // The personal profile activates on its own; the business one offers SMS and email.
        val channels = showingDialog()
        // The channel row's text is the channel name and the masked number on two lines, so it is
        // found by its "SMS" prefix.
        val rows = channels.window!!.decorView.find { it is TextView && it.text.startsWith("SMS") } as TextView
        assertEquals("SMS\n+960 777****1", rows.text.toString())
        rows.performClick()

        val otp = showingDialog(after = channels)
        (otp.window!!.decorView.find { it is EditText } as EditText).setText(Totp.generate("S4LSVDBRWCU37HWX"))
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Same wait as signIn, since the code dialog and not the login button finished the flow.
        waitUntil { activity.isFinishing || activity.error.isVisible }
        activity.assertWentHome()

        val store = CredentialStore(ctx)
        val profiles = store.loadBmlProfiles("aishath.shifa")
        assertEquals(2, profiles.size)
        assertTrue(profiles.all { store.loadBmlSession(it.profileId) != null })
        // Activating the business profile leaves both profiles visible.
        assertTrue(store.getHiddenBmlProfileIds("aishath.shifa").isEmpty())
        val numbers = AccountCache.loadBml(ctx, "aishath.shifa").map { it.accountNumber }
        // One account from each of the two profiles reaches the cache.
        assertTrue(numbers.containsAll(listOf("7730000140011", "7730000240011")))
    }

    @Test
    fun emptyFieldAndWrongPasswordShowTheErrorAndStoreNothing() {
        openBank(R.id.cardMib).run {
            type(R.id.etUsername, "ibrahim.naseem")
            type(R.id.etOtpSeed, "AZFTD3D9B6P7RWQG")
            findViewById<View>(R.id.btnLogin).performClick()
            // Checked right after the click with no wait: the empty password is rejected before
            // any request goes out.
            assertEquals(ctx.getString(R.string.login_error_empty), error.text.toString())

            type(R.id.etPassword, "Mib-Pass-99")
            signIn()
            // The server's reason, as the flow raises it.
            assertEquals("Invalid username or password", error.text.toString())
            // The failed login keeps the user on the form.
            assertFalse(isFinishing)
        }
        val store = CredentialStore(ctx)
        // Neither the empty attempt nor the refused one leaves credentials, device keys or a login
        // order behind.
        assertFalse(store.hasMibCredentials())
        assertNull(store.loadMibKeys("ibrahim.naseem"))
        assertTrue(store.getLoginOrder().isEmpty())
    }
}
