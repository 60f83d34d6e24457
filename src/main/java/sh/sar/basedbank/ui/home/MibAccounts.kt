/*
 * Logs into MIB through the app's flow for this login and returns the login result directly as the
 * account list. After a successful login, the flow's last session, its profiles and the flow
 * itself are stored in the app's maps, and the profiles are also persisted. On any exception, the
 * cached accounts whose loginTag is "mib_" plus the login ID are returned, and network and server
 * errors also queue a code in refreshErrors.
 */
package sh.sar.basedbank.ui.home

import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CredentialStore

internal suspend fun HomeActivity.mibAccounts(
    creds: CredentialStore.MibCredentials,
    loginId: String,
    store: CredentialStore,
    refreshErrors: ConcurrentLinkedQueue<String>
): List<BankAccount> = try {
    // mibFlowFor hooks onSessionRefreshed, so an automatic re-login updates the app's session too.
    val mibFlow = (application as BasedBankApp).mibFlowFor(loginId)
    val result = mibFlow.login(creds.username, creds.passwordHash, creds.otpSeed)
    val app = application as BasedBankApp
    // If the login leaves lastSession null, this throws a NullPointerException, which the generic
    // catch turns into a cache fallback without reporting an error.
    app.mibSessions[loginId] = mibFlow.lastSession!!
    app.mibProfilesMap[loginId] = mibFlow.lastProfiles
    app.mibLoginFlows[loginId] = mibFlow
    store.saveMibProfiles(loginId, mibFlow.lastProfiles)
    result
} catch (e: IOException) { refreshErrors.add("NO_INTERNET"); AccountCache.load(this).filter { it.loginTag == "mib_$loginId" } }
catch (e: BankServerException) { refreshErrors.add("SERVER:${e.bankName}"); AccountCache.load(this).filter { it.loginTag == "mib_$loginId" } }
catch (e: Exception) { AccountCache.load(this).filter { it.loginTag == "mib_$loginId" } }
