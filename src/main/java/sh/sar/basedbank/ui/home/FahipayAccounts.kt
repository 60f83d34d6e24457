/*
 * Returns the single account for a Fahipay login. It first tries the stored session; if fetching
 * the balance and profile with it throws anything, it logs in again using the saved ID card,
 * password and device UUID. A successful path registers the session in the app's fahipaySessions
 * map and caches the one built account. If two-factor authentication is required, no auth ID comes
 * back, or the login or the fetches throw, the cached accounts are returned instead, and
 * IOException or BankServerException also queue a code in refreshErrors.
 */
package sh.sar.basedbank.ui.home

import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.fahipay.FahipayAccountClient
import sh.sar.basedbank.api.fahipay.FahipayLoginFlow
import sh.sar.basedbank.api.fahipay.FahipaySession
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CredentialStore

internal suspend fun HomeActivity.fahipayAccounts(
    store: CredentialStore,
    loginId: String,
    creds: CredentialStore.FahipayCredentials,
    refreshErrors: ConcurrentLinkedQueue<String>
): List<BankAccount> {
    val flow = FahipayLoginFlow()
    val token = store.getOrCreateFahipayDeviceUuid()
    val tag = "fahipay_$loginId"
    val session = store.loadFahipaySession(loginId)
    if (session != null) {
        // Every exception here is swallowed, network errors included, so this attempt never adds
        // to refreshErrors; only the login path below reports.
        try {
            val s = FahipaySession(session.first, session.second)
            val balance = FahipayAccountClient().fetchBalance(s)
            val profile = FahipayAccountClient().fetchProfile(s)
            val fAccounts = listOf(FahipayAccountClient().buildAccount(profile, balance, tag))
            (application as BasedBankApp).fahipaySessions[loginId] = s
            AccountCache.saveFahipay(this, loginId, fAccounts)
            return fAccounts
        } catch (e: Exception) { /* fall through */ }
    }
    return try {
        val loginResult = flow.login(creds.idCard, creds.password, token)
        // A two-factor challenge cannot be answered during a refresh, so the cached accounts are
        // returned and no session is saved.
        if (loginResult.twoFactorRequired) {
            AccountCache.loadFahipay(this, loginId)
        } else {
            val authId = loginResult.authId
            if (authId == null) {
                AccountCache.loadFahipay(this, loginId)
            } else {
                // A missing cookie becomes an empty string, and the session is still built and
                // saved with it.
                val cookie = flow.getSessionCookieValue() ?: ""
                val newSession = FahipaySession(authId, cookie)
                // The session is persisted before the profile and balance calls, so it stays
                // stored even if those calls throw and the cache is used.
                store.saveFahipaySession(loginId, authId, cookie)
                val profile = FahipayAccountClient().fetchProfile(newSession)
                val balance = FahipayAccountClient().fetchBalance(newSession)
                val fAccounts = listOf(FahipayAccountClient().buildAccount(profile, balance, tag))
                (application as BasedBankApp).fahipaySessions[loginId] = newSession
                AccountCache.saveFahipay(this, loginId, fAccounts)
                fAccounts
            }
        }
    } catch (e: IOException) { refreshErrors.add("NO_INTERNET"); AccountCache.loadFahipay(this, loginId) }
    catch (e: BankServerException) { refreshErrors.add("SERVER:${e.bankName}"); AccountCache.loadFahipay(this, loginId) }
    catch (e: Exception) { AccountCache.loadFahipay(this, loginId) }
}
