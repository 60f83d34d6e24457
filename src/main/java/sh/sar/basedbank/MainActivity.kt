/*
 * Routes each launch to onboarding, login, the lock screen or home, in that order of priority,
 * based on stored preferences and credentials. Custom intent actions become a navigation
 * destination plus mode flags. An image shared via ACTION_SEND is first decoded for QR text.
 * Everything is passed on as extras, and the activity then finishes itself.
 */
package sh.sar.basedbank

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import de.markusfisch.android.zxingcpp.ZxingCpp
import sh.sar.basedbank.ui.home.HomeActivity
import sh.sar.basedbank.ui.login.LoginActivity
import sh.sar.basedbank.ui.onboarding.OnboardingActivity
import sh.sar.basedbank.util.CredentialStore

class MainActivity : AppCompatActivity() {

    /**
     * Returns the first symbol's text, or null when the stream cannot be opened, the image cannot
     * be decoded, no symbol is found, or any exception occurs.
     */
    private fun decodeQrFromSharedImage(uri: Uri): String? {
        return try {
            val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
            // apply mutates this one options object, so the second pass runs with
            // GLOBAL_HISTOGRAM.
            val opts = ZxingCpp.ReaderOptions(tryHarder = true, tryRotate = true, tryInvert = true, tryDownscale = true, maxNumberOfSymbols = 1, textMode = ZxingCpp.TextMode.PLAIN)
            // Retry with the global histogram binarizer if the local average one finds nothing
            val results = ZxingCpp.readBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, 0, opts.apply { binarizer = ZxingCpp.Binarizer.LOCAL_AVERAGE })
                ?: ZxingCpp.readBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, 0, opts.apply { binarizer = ZxingCpp.Binarizer.GLOBAL_HISTOGRAM })
            val text = results?.firstOrNull()?.text
            bitmap.recycle()
            text
        } catch (_: Exception) { null }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("prefs", MODE_PRIVATE)
        val onboardingDone = prefs.getBoolean("onboarding_done", false)
        // Any stored security_method value counts as a lock.
        val hasLock = prefs.getString("security_method", null) != null
        val store = CredentialStore(this)
        // Stored credentials for any one provider are enough to skip login.
        val hasCredentials = store.hasMibCredentials() || store.hasBmlCredentials()
                || store.hasFahipayCredentials() || store.hasMfaisaCredentials()

        val sharedQrText = if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true) {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            uri?.let { decodeQrFromSharedImage(it) }
        } else null

        // Each destination serves two actions, which autoScan and tapToPayMode tell apart. -1
        // means no nav_destination extra is sent.
        val navDest = when (intent?.action) {
            "sh.sar.basedbank.OPEN_TRANSFER"         -> R.id.nav_transfer
            "sh.sar.basedbank.OPEN_SCAN_QR"          -> R.id.nav_transfer
            "sh.sar.basedbank.OPEN_PAY_WITH_CARD"    -> R.id.nav_pay_with_card
            "sh.sar.basedbank.TAP_TO_PAY"             -> R.id.nav_pay_with_card
            else                                      -> -1
        }
        val autoScan    = intent?.action == "sh.sar.basedbank.OPEN_SCAN_QR"
        val tapToPayMode = intent?.action == "sh.sar.basedbank.TAP_TO_PAY"
        // Checks are ordered: with onboarding done, credentials stored and no lock, the target is
        // HomeActivity.
        val target = when {
            !onboardingDone  -> OnboardingActivity::class.java
            !hasCredentials  -> LoginActivity::class.java
            hasLock          -> LockActivity::class.java
            else             -> HomeActivity::class.java
        }

        if (target == HomeActivity::class.java) {
            (application as BasedBankApp).isUnlocked = true
        }
        // The extras are attached whatever the target is, so onboarding, login and the lock screen
        // receive them too.
        startActivity(Intent(this, target).apply {
            if (navDest != -1) putExtra("nav_destination", navDest)
            if (autoScan) putExtra("auto_scan", true)
            if (tapToPayMode) putExtra("auto_tap_mode", true)
            if (sharedQrText != null) putExtra("share_qr_text", sharedQrText)
        })
        // Finishing removes this router from the back stack.
        finish()
    }
}
