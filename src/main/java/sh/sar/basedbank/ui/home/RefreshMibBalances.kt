/*
 * Refreshes one MIB login and returns only that login's accounts, or null. It first reuses the
 * stored session for profiles not hidden, then falls back to a silent credential login that also
 * replaces the app's session, profile list and flow and persists the profiles.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.CredentialStore

private suspend fun refreshMibBalances(
    activity: HomeActivity,
    loginId: String,
    app: BasedBankApp,
    src: BankAccount
): List<BankAccount>? {
    val credStore = CredentialStore(activity)
    val hiddenProfileIds = credStore.getHiddenMibProfileIds(loginId)
    val allProfiles = app.mibProfilesMap[loginId] ?: emptyList()
    // An empty hidden set keeps every profile; with no known profiles, enabled is empty and the
    // session path is skipped.
    val enabled = allProfiles.filter { hiddenProfileIds.isEmpty() || it.profileId !in hiddenProfileIds }

    // Try existing session first
    val existingSession = app.mibSessions[loginId]
    if (existingSession != null && enabled.isNotEmpty()) {
        try {
            val fresh = app.mibFlowFor(loginId).fetchAllProfiles(existingSession, enabled, src.loginTag)
            if (fresh.isNotEmpty()) return fresh
        } catch (_: Exception) {}
    }

    // Otherwise silently login fresh using stored credentials
    val creds = credStore.loadMibCredentials(loginId) ?: return null
    return try {
        // This builds a new MibLoginFlow rather than app.mibFlowFor, and it replaces the stored
        // flow.
        val flow = MibLoginFlow(credStore)
        val fresh = flow.login(creds.username, creds.passwordHash, creds.otpSeed)
        app.mibSessions[loginId] = flow.lastSession!!
        app.mibProfilesMap[loginId] = flow.lastProfiles
        app.mibLoginFlows[loginId] = flow
        credStore.saveMibProfiles(loginId, flow.lastProfiles)
        // An empty login result becomes null, so callers see it as a failure.
        fresh.ifEmpty { null }
    } catch (_: Exception) { null }
}
