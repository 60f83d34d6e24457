/*
 * Wraps one suspending activation call for a single BML login and profile, applying its result to
 * caller-owned state.
 */
package sh.sar.basedbank.ui.home

import com.google.android.material.materialswitch.MaterialSwitch

import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.util.CredentialStore

/** Drive the BML activation flow then flip the toggle on success. */
class BmlBusinessProfileActivator(
    private val fragment: SettingsLoginsFragment,
    private val store: CredentialStore,
    private val loginId: String,
    private val profile: BmlProfile,
    private val needsActivation: MutableSet<String>,
    private val toggle: MaterialSwitch,
) {
    suspend fun run() {
        val ok = fragment.activateBmlBusinessProfile(store, loginId, profile)
        // On failure nothing changes: the id stays in the caller's shared set and the toggle keeps
        // its current state.
        if (ok) {
            needsActivation.remove(profile.profileId)
            toggle.isChecked = true
        }
    }
}
