/*
 * Refreshes the MIB accounts of one login and returns the whole app-wide MIB list with the stale
 * entries replaced. It first reuses the cached session for the enabled profiles, then falls back
 * to a full login with stored credentials. Missing credentials or a failed login give null.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.CredentialStore

internal suspend fun fetchEnabledMibProfilesFresh(
    app: BasedBankApp,
    loginId: String,
    enabled: List<MibProfile>,
    loginTag: String,
    activity: HomeActivity,
    profileIds: Set<String>
): List<BankAccount>? {
    // Try existing session first
    val existingSession = app.mibSessions[loginId]
    if (existingSession != null && enabled.isNotEmpty()) {
        try {
            val fresh = app.mibFlowFor(loginId).fetchAllProfiles(existingSession, enabled, loginTag)
            // Only this login's accounts whose profileId is in profileIds are dropped, so other
            // logins and profiles survive; an empty fetch falls through to the login path.
            if (fresh.isNotEmpty()) return app.mibAccounts.filter { !(it.loginTag == loginTag && it.profileId in profileIds) } + fresh
        } catch (_: Exception) {}
    }

    // Otherwise log in fresh using stored credentials
    val credStore = CredentialStore(activity)
    val creds = credStore.loadMibCredentials(loginId) ?: return null
    return try {
        val flow = app.mibFlowFor(loginId)
        val accounts = flow.login(creds.username, creds.passwordHash, creds.otpSeed)
        app.mibSessions[loginId] = flow.lastSession!!
        app.mibProfilesMap[loginId] = flow.lastProfiles
        app.mibLoginFlows[loginId] = flow
        credStore.saveMibProfiles(loginId, flow.lastProfiles)
        // After a full login every account with this loginTag is replaced, not just the profileIds
        // subset.
        app.mibAccounts.filter { it.loginTag != loginTag } + accounts
    } catch (_: Exception) { null }
}
