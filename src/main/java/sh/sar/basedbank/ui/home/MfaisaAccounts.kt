/*
 * Logs into Mfaisa on every call with the stored MSISDN and PIN, calling fetchSubscriber before
 * doMobileLogin, and builds the accounts from the login result. No saved session is reused. On
 * success, the session goes into the app's mfaisaSessions map, the user profile is saved and the
 * accounts are cached. Any exception returns the cached accounts instead, and network and server
 * errors also add a code to refreshErrors.
 */
package sh.sar.basedbank.ui.home

import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.mfaisa.MfaisaAccountClient
import sh.sar.basedbank.api.mfaisa.MfaisaLoginFlow
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CredentialStore

internal suspend fun HomeActivity.mfaisaAccounts(
    loginId: String,
    creds: CredentialStore.MfaisaCredentials,
    store: CredentialStore,
    refreshErrors: ConcurrentLinkedQueue<String>
): List<BankAccount> {
    val tag = "mfaisa_$loginId"
    val mfaisaFlow = MfaisaLoginFlow(this)
    return try {
        // The subscriber result is discarded; only the fact that the call completes without
        // throwing matters before the login.
        mfaisaFlow.fetchSubscriber(creds.msisdn)
        val loginResult = mfaisaFlow.doMobileLogin(creds.msisdn, creds.pin)
        val a = MfaisaAccountClient.buildAccounts(loginResult, tag)
        (application as BasedBankApp).mfaisaSessions[loginId] = loginResult.session
        // The login profile is copied field by field into the stored profile type, so a new field
        // must be added in both places.
        store.saveMfaisaUserProfile(loginId, loginResult.profile.let {
            CredentialStore.MfaisaUserProfile(it.name, it.email, it.mdnId, it.subscriberId, it.walletId, it.roleId, it.offerId)
        })
        AccountCache.saveMfaisa(this, loginId, a)
        a
    } catch (e: IOException) { refreshErrors.add("NO_INTERNET"); AccountCache.loadMfaisa(this, loginId) }
    catch (e: BankServerException) { refreshErrors.add("SERVER:${e.bankName}"); AccountCache.loadMfaisa(this, loginId) }
    catch (e: Exception) { AccountCache.loadMfaisa(this, loginId) }
}
