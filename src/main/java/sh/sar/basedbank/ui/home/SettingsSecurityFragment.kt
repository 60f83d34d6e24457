/*
 * Binds each control on the privacy and security screen straight to a value in the "prefs" shared
 * preferences. The autolock toggle group maps button ids to seconds, and four switches go through
 * bindSwitch, which loads a boolean (false when absent) and writes it back on every change. Some
 * switches are greyed out by device state: the two biometric switches when no weak biometric can
 * authenticate, and auto-unlock unless the stored lock method is "pin". The screenshot switch also
 * sets or clears FLAG_SECURE on the current window at once.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.biometric.BiometricManager
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.materialswitch.MaterialSwitch
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentSettingsSecurityBinding
import sh.sar.basedbank.ui.onboarding.SecuritySetupFragment
import sh.sar.basedbank.util.SecurityPrefs

/**
 * Settings → Privacy & security: the lock method, autolock time, biometrics, auto-unlock and
 * screenshot blocking. What it stores is what LockActivity, HomeActivity's autolock and the
 * transfer confirmations read.
 */
class SettingsSecurityFragment : Fragment() {

    private var _binding: FragmentSettingsSecurityBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsSecurityBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)

        // The setup screen shows the current lock with its own "change" button and comes back here.
        binding.btnChangeLock.setOnClickListener {
            (activity as? HomeActivity)?.showWithBackStack(SecuritySetupFragment())
        }

        // Button id to stored seconds; for example, the three-minute button saves 180.
        val autolockSeconds = mapOf(
            R.id.btnAutolock30s to 30, R.id.btnAutolock1m to 60, R.id.btnAutolock3m to 180, R.id.btnAutolock5m to 300,
        )
        val current = prefs.getInt(HomeActivity.PREF_AUTOLOCK_SECONDS, HomeActivity.DEFAULT_AUTOLOCK_SECONDS)
        // A stored value that matches no button, such as 120, shows the one-minute button checked.
        // The listener is attached afterwards, so the stored 120 is not overwritten until the user
        // picks a button.
        binding.autolockToggle.check(autolockSeconds.entries.firstOrNull { it.value == current }?.key ?: R.id.btnAutolock1m)
        // Fires for the button being unchecked as well as for the one being checked, so only the
        // checked event writes.
        binding.autolockToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) prefs.edit().putInt(HomeActivity.PREF_AUTOLOCK_SECONDS, autolockSeconds.getValue(checkedId)).apply()
        }

        // Without enrolled biometrics (or a screen lock) neither switch can work.
        val canUseBiometrics = BiometricManager.from(requireContext())
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        bindSwitch(binding.switchBiometrics, prefs, SecurityPrefs.BIOMETRICS_UNLOCK)
        bindSwitch(binding.switchBiometricsTransfer, prefs, SecurityPrefs.BIOMETRICS_TRANSFER_CONFIRM)
        // A disabled switch still shows the stored value it was loaded with.
        binding.switchBiometrics.isEnabled = canUseBiometrics
        binding.switchBiometricsTransfer.isEnabled = canUseBiometrics
        binding.tvBiometricsHint.isVisible = !canUseBiometrics

        // A pattern has no "complete" moment to unlock at.
        bindSwitch(binding.switchAutoUnlockPin, prefs, SecurityPrefs.AUTO_UNLOCK_PIN)
        // A missing method (no lock set yet) counts as not a PIN.
        val isPin = prefs.getString(SecurityPrefs.METHOD, null) == "pin"
        binding.switchAutoUnlockPin.isEnabled = isPin
        // Dims the whole row, label included, to match the disabled switch.
        binding.rowAutoUnlockPin.alpha = if (isPin) 1f else 0.38f

        bindSwitch(binding.switchBlockScreenshots, prefs, SecurityPrefs.BLOCK_SCREENSHOTS) { on ->
            // Applied to this window now; HomeActivity and LockActivity apply it when created.
            val window = requireActivity().window
            if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun bindSwitch(
        switch: MaterialSwitch,
        prefs: SharedPreferences,
        key: String,
        onChange: (Boolean) -> Unit = {},
    ) {
        // The stored value is set before the listener is attached, so loading neither writes nor
        // calls onChange.
        switch.isChecked = prefs.getBoolean(key, false)
        switch.setOnCheckedChangeListener { _, on ->
            prefs.edit().putBoolean(key, on).apply()
            // Runs after the write, so the extra action always sees the preference already saved.
            onChange(on)
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.settings_privacy_security)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding, which must not be used after the view is destroyed.
        _binding = null
    }
}
