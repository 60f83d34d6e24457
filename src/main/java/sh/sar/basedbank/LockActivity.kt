/*
 * Locks the app until the user proves they know the stored secret. onCreate shows either the
 * pattern grid or the PIN pad, depending on the saved method, and offers the biometric prompt when
 * the user has enabled it and the device supports it. Each entry is hashed and compared with the
 * hash that CredentialStore holds. Every successful path calls unlock(), which marks the
 * application unlocked and then finishes. Unless the relock extra is set, unlock() first opens
 * home (with the incoming extras) or login, depending on whether any bank credentials are stored.
 * Back closes the whole task.
 */
package sh.sar.basedbank

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import sh.sar.basedbank.databinding.FragmentSecuritySetupBinding
import sh.sar.basedbank.ui.home.HomeActivity
import sh.sar.basedbank.ui.login.LoginActivity
import sh.sar.basedbank.ui.onboarding.SecuritySetupFragment
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.SecurityPrefs
import sh.sar.basedbank.util.ThemeHelper

/** The app lock: the stored PIN or pattern, or biometrics, before anything else shows. */
class LockActivity : AppCompatActivity() {
    companion object {
        /** Set by HomeActivity's autolock: unlocking then only returns to the screen underneath. */
        const val EXTRA_RELOCK = "relock"
    }

    /**
     * Assigned in onCreate before any listener is registered, so the callbacks can rely on it.
     */
    private lateinit var binding: FragmentSecuritySetupBinding
    /**
     * Holds the digits typed so far. It is not saved in the instance state, so a recreated
     * activity starts with an empty entry.
     */
    private val pin = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the accent theme is in place when the window and views are
        // created.
        ThemeHelper.applyAccent(this)
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("prefs", MODE_PRIVATE)
        // FLAG_SECURE keeps this screen out of screenshots and the recents thumbnail. It is only
        // set when the user turned the setting on, since the default is false.
        if (prefs.getBoolean(SecurityPrefs.BLOCK_SCREENSHOTS, false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        // The setup screen's PIN and pattern views, shown alone: no method choice, no back.
        binding = FragmentSecuritySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.viewChooseMethod.visibility = View.GONE
        // Read once, and compared with the hash of whatever is entered through either method.
        val stored = CredentialStore(this).loadSecurityHash()

        // Any other value, including no saved method (null), falls through to the PIN pad.
        if (prefs.getString(SecurityPrefs.METHOD, null) == "pattern") {
            binding.viewPatternSetup.visibility = View.VISIBLE
            binding.tvPatternTitle.setText(R.string.lock_draw_pattern)
            // The cells are hashed with the same function the setup screen uses, so only the same
            // pattern gives an equal hash.
            binding.patternView.onPatternComplete = { cells ->
                if (SecuritySetupFragment.hashPattern(cells) == stored) unlock()
                else {
                    binding.patternView.showError()
                    binding.tvPatternStatus.setText(R.string.lock_wrong_pattern)
                }
            }
        } else {
            binding.viewPinSetup.visibility = View.VISIBLE
            binding.tvPinTitle.setText(R.string.lock_enter_pin)
            // With auto-unlock on, each digit triggers a check. For a stored PIN of 1234, typing
            // 1, 2, 3, 4 unlocks on the fourth digit without pressing OK. With it off, only OK
            // checks.
            val autoUnlock = prefs.getBoolean(SecurityPrefs.AUTO_UNLOCK_PIN, false)
            SecuritySetupFragment.buildNumpad(binding.numpadContainer,
                onDigit = {
                    pin.append(it)
                    binding.tvPinDots.text = "●".repeat(pin.length)
                    if (autoUnlock && SecuritySetupFragment.hashSecret(pin.toString()) == stored) unlock()
                },
                onDelete = {
                    if (pin.isNotEmpty()) pin.setLength(pin.length - 1)
                    binding.tvPinDots.text = "●".repeat(pin.length)
                },
                onOk = {
                    if (SecuritySetupFragment.hashSecret(pin.toString()) == stored) unlock()
                    else {
                        // A wrong PIN clears the buffer and the dots, and the title becomes the
                        // error message.
                        pin.setLength(0)
                        binding.tvPinDots.text = ""
                        binding.tvPinTitle.setText(R.string.lock_wrong_pin)
                    }
                })
        }

        // The setup's back buttons become the way back to the biometric prompt, when it is offered.
        val biometricOffered = prefs.getBoolean(SecurityPrefs.BIOMETRICS_UNLOCK, false) &&
            BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
        // Both back buttons are reused, because only one of the two views is visible.
        for (button in listOf(binding.btnPinBack, binding.btnPatternBack)) {
            button.visibility = if (biometricOffered) View.VISIBLE else View.GONE
            button.setText(R.string.lock_use_biometrics)
            button.setOnClickListener { showBiometricPrompt() }
        }
        // Only prompts on first creation, so a rotation does not stack a second prompt over the
        // first.
        if (biometricOffered && savedInstanceState == null) showBiometricPrompt()

        // Nothing lies behind the lock: back leaves the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // finishAffinity closes this activity and those below it in the task, so back cannot
            // reveal a screen behind the lock.
            override fun handleOnBackPressed() = finishAffinity()
        })
    }

    /**
     * Builds a new prompt on each call. The negative button dismisses it and leaves the PIN or
     * pattern on screen.
     */
    private fun showBiometricPrompt() {
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = unlock()
            // Errors and cancellation leave the PIN or pattern to use; a failed match is retried
            // by the system prompt.
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.lock_biometric_title))
                .setNegativeButtonText(getString(R.string.cancel))
                .build()
        )
    }

    private fun unlock() {
        (application as BasedBankApp).isUnlocked = true
        // On relock, finishing alone returns to the activity underneath, which is still in its
        // prior state.
        if (!intent.getBooleanExtra(EXTRA_RELOCK, false)) {
            val store = CredentialStore(this)
            // Credentials for any one of the four banks are enough to go to home rather than
            // login.
            val hasCredentials = store.hasMibCredentials() || store.hasBmlCredentials()
                || store.hasFahipayCredentials() || store.hasMfaisaCredentials()
            // MainActivity's extras (destination, shared QR) are meant for home.
            startActivity(
                if (hasCredentials) Intent(this, HomeActivity::class.java).apply { intent.extras?.let { putExtras(it) } }
                else Intent(this, LoginActivity::class.java)
            )
        }
        // Finishing keeps the lock screen out of the back stack after unlocking.
        finish()
    }
}
