/*
 * Fetches accounts for each enabled BML profile of one login, returning profile id and accounts
 * pairs for the profiles that succeed.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.CredentialStore

fun fetchBmlProfilesForLogin(
    enabled: List<BmlProfile>,
    activity: HomeActivity,
    store: CredentialStore,
    loginId: String
): List<Pair<String, List<BankAccount>>> = enabled.mapNotNull { profile ->
    val accounts = try {
        // Any exception drops only this profile, so one failure doesn't abort the remaining
        // fetches.
        activity.fetchBmlProfileAccounts(store, loginId, profile)
    } catch (_: Exception) { null }
    if (accounts != null) profile.profileId to accounts else null
}
