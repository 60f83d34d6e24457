/*
 * Refetches the BML accounts for src's profile with the app's session, caches them under loginId
 * and swaps them into app.bmlAccounts. Returns null without a session or on failure.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.bml.BmlAccountClient
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountCache

suspend fun refreshBmlBalances(
    app: BasedBankApp,
    src: BankAccount,
    activity: HomeActivity,
    loginId: String,
): List<BankAccount>? {
    val session = app.bmlSessionFor(src) ?: return null
    return try {
        val refreshed = BmlAccountClient().fetchAccounts(
            session, src.loginTag, src.profileName, src.profileId,
        )
        AccountCache.saveBml(activity, loginId, refreshed)
        // Only entries matching both loginTag and profileId are replaced.
        app.bmlAccounts = app.bmlAccounts.filter {
            !(it.loginTag == src.loginTag && it.profileId == src.profileId)
        } + refreshed
        refreshed
    } catch (_: Exception) { null }
}
