/*
 * Loads the accounts for one BML login, preferring live data and falling back to the on-disk
 * account cache when a fetch fails. If stored profiles exist, each profile that is not hidden is
 * fetched on its own, and a failure only replaces that profile's accounts with its cached ones. If
 * there are no profiles, a saved session is used for one fetch covering the whole login.
 * IOException and BankServerException also push a code onto the shared refreshErrors queue, while
 * other exceptions fall back silently, and a non-empty result is written back to the cache.
 */
package sh.sar.basedbank.ui.home

import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.bml.BmlAccountClient
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CredentialStore

internal suspend fun HomeActivity.bmlAccounts(
    loginId: String,
    store: CredentialStore,
    refreshErrors: ConcurrentLinkedQueue<String>
): List<BankAccount> {
    val tag = "bml_$loginId"
    val app = application as BasedBankApp
    val bmlProfiles = store.loadBmlProfiles(loginId)
    val result = mutableListOf<BankAccount>()
    // The map is only written when profiles were loaded, so an empty load leaves whatever the app
    // already held for this login.
    if (bmlProfiles.isNotEmpty()) app.bmlProfilesMap[loginId] = bmlProfiles
    val hiddenIds = store.getHiddenBmlProfileIds(loginId)
    for (profile in bmlProfiles) {
        // Hidden profiles get neither live nor cached accounts, so they are absent from the result
        // and from what is saved below.
        if (hiddenIds.contains(profile.profileId)) continue
        try {
            // A null from the profile fetch is treated like a failure: that profile's cached
            // accounts, matched by profileId, are used instead.
            val a = fetchBmlProfileAccounts(store, loginId, profile)
                ?: AccountCache.loadBml(this, loginId).filter { it.profileId == profile.profileId }
            result.addAll(a)
        } catch (e: IOException) {
            refreshErrors.add("NO_INTERNET")
            result.addAll(AccountCache.loadBml(this, loginId).filter { it.profileId == profile.profileId })
        } catch (e: BankServerException) {
            refreshErrors.add("SERVER:${e.bankName}")
            result.addAll(AccountCache.loadBml(this, loginId).filter { it.profileId == profile.profileId })
        } catch (e: Exception) {
            result.addAll(AccountCache.loadBml(this, loginId).filter { it.profileId == profile.profileId })
        }
    }
    if (bmlProfiles.isEmpty()) {
        val session = store.loadBmlSession(loginId)
        if (session != null) {
            try {
                val newSession = BmlSession(session.first, session.second)
                val a = BmlAccountClient().fetchAccounts(newSession, tag)
                // The session is registered in the app only after the fetch succeeds, so a failed
                // attempt leaves no unusable session behind.
                app.bmlSessions[loginId] = newSession
                result.addAll(a)
            } catch (e: IOException) {
                refreshErrors.add("NO_INTERNET")
                result.addAll(AccountCache.loadBml(this, loginId))
            } catch (e: BankServerException) {
                refreshErrors.add("SERVER:${e.bankName}")
                result.addAll(AccountCache.loadBml(this, loginId))
            } catch (e: Exception) {
                result.addAll(AccountCache.loadBml(this, loginId))
            }
        } else {
            // With no profiles and no saved session there is nothing to fetch with, so only cached
            // accounts are returned.
            result.addAll(AccountCache.loadBml(this, loginId))
        }
    }
    // Skipping the save on an empty result keeps an empty fetch from wiping the cache.
    if (result.isNotEmpty()) AccountCache.saveBml(this, loginId, result)
    return result
}
