/*
 * Opens the login screen only when the app may be shown: if a security hash is stored and the app
 * is still locked, it opens the lock screen and finishes instead. Otherwise it draws edge to edge
 * and matches the bar icons and status bar color to night mode.
 */
package sh.sar.basedbank.ui.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.LockActivity
import sh.sar.basedbank.databinding.ActivityLoginBinding
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.ThemeHelper

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.applyAccent(this)
        super.onCreate(savedInstanceState)

        // Lock if necessary
        val app = application as BasedBankApp
        val credentialStore = CredentialStore(this)
        // A missing hash means no lock is set, so the screen opens directly.
        if (credentialStore.loadSecurityHash() != null && !app.isUnlocked) {
            startActivity(Intent(this, LockActivity::class.java))
            finish()
            return
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only the explicit not-night mode counts as light, so an undefined night mode is treated
        // as dark.
        val isLight = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_NO
        WindowCompat.getInsetsController(window, window.decorView).also { ctrl ->
            ctrl.isAppearanceLightStatusBars = isLight
            ctrl.isAppearanceLightNavigationBars = isLight
        }
        val array = obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        // Falls back to white or black when the theme has no background color.
        window.statusBarColor = array.getColor(0, if (isLight) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
        array.recycle()
    }
}
