/*
 * Rebuilds the single Fahipay account for src's login from a fresh balance and profile fetch,
 * caches it and replaces that login's entries in app.fahipayAccounts. Returns null when no session
 * exists or any call throws.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.fahipay.FahipayAccountClient
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountCache

internal suspend fun refreshFahipayBalances(
    app: BasedBankApp,
    src: BankAccount,
    activity: HomeActivity
): List<BankAccount>? {
    val session = app.fahipaySessionFor(src) ?: return null
    return try {
        val balance = FahipayAccountClient().fetchBalance(session)
        val profile = FahipayAccountClient().fetchProfile(session)
        val accountId = "fahipay_${profile.profileId}"
        val refreshed = listOf(FahipayAccountClient().buildAccount(profile, balance, accountId))
        // Example: loginTag "fahipay_abc" gives loginId "abc" as the cache key.
        val loginId = src.loginTag.removePrefix("fahipay_")
        AccountCache.saveFahipay(activity, loginId, refreshed)
        app.fahipayAccounts = app.fahipayAccounts.filter { it.loginTag != src.loginTag } + refreshed
        refreshed
    } catch (_: Exception) { null }
}
