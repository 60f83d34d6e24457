/*
 * Reads and writes the onboarding settings directly in the "prefs" SharedPreferences, with no
 * buffering. The theme toggle is handed to bindThemeToggle. The navigation toggle is checked from
 * the stored mode and saves a new mode on each check. Three switches mirror boolean keys. Each
 * change is written as it happens, so leaving onboarding early keeps whatever was already toggled.
 * prefs is assigned at the start of onViewCreated, before any binding or listener reads it.
 */
package sh.sar.basedbank.ui.onboarding

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.biometric.BiometricManager
import androidx.fragment.app.Fragment
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentOnboardingConfigureBinding
import sh.sar.basedbank.ui.home.NavCustomization
import sh.sar.basedbank.ui.home.bindThemeToggle
import sh.sar.basedbank.util.SecurityPrefs

/**
 * The onboarding settings page: theme and navigation as in the Appearance settings, and the
 * biometric and screenshot switches of the security settings, under the same "prefs" keys.
 */
class OnboardingConfigureFragment : Fragment() {

    private var _binding: FragmentOnboardingConfigureBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws on
     * the !!.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in onViewCreated; bindSwitch and the listeners read it, so they must not run before
     * that assignment.
     */
    private lateinit var prefs: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOnboardingConfigureBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)

        // Theme: the same values, night modes and recreate rule as SettingsAppearanceFragment.
        bindThemeToggle(binding.themeToggle, prefs)

        // Any stored mode other than bottom or circular checks the drawer button. This runs before
        // the listener below is added, so the initial check writes nothing.
        binding.navModeToggle.check(
            when (NavCustomization.getNavMode(prefs)) {
                NavCustomization.NAV_MODE_BOTTOM -> R.id.btnNavBottom
                NavCustomization.NAV_MODE_CIRCULAR -> R.id.btnNavCircular
                else -> R.id.btnNavDrawer
            }
        )
        // The listener also fires for the button that gets unchecked; returning early on that call
        // means each tap saves exactly once.
        binding.navModeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            NavCustomization.saveNavMode(prefs, when (checkedId) {
                R.id.btnNavBottom -> NavCustomization.NAV_MODE_BOTTOM
                R.id.btnNavCircular -> NavCustomization.NAV_MODE_CIRCULAR
                else -> NavCustomization.NAV_MODE_DRAWER
            })
        }

        // Without a usable biometric the switches cannot take effect, so they are disabled and
        // the hint says why.
        val biometricAvailable = BiometricManager.from(requireContext())
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        // Disabled switches are still bound below, so a value saved earlier stays visible even
        // though it cannot be changed here.
        binding.switchBiometrics.isEnabled = biometricAvailable
        binding.switchBiometricsTransfer.isEnabled = biometricAvailable
        binding.tvBiometricsHint.visibility = if (biometricAvailable) View.GONE else View.VISIBLE
        bindSwitch(binding.switchBiometrics, SecurityPrefs.BIOMETRICS_UNLOCK)
        bindSwitch(binding.switchBiometricsTransfer, SecurityPrefs.BIOMETRICS_TRANSFER_CONFIRM)
        bindSwitch(binding.switchBlockScreenshots, SecurityPrefs.BLOCK_SCREENSHOTS)
    }

    private fun bindSwitch(switch: android.widget.CompoundButton, key: String) {
        // A key that was never written reads as false, so each switch starts off.
        switch.isChecked = prefs.getBoolean(key, false)
        // Each toggle is saved at once with apply(), which writes asynchronously.
        switch.setOnCheckedChangeListener { _, isChecked -> prefs.edit().putBoolean(key, isChecked).apply() }
    }

    /**
     * Dropping the binding lets the view be released while the fragment itself lives on in the
     * pager.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
