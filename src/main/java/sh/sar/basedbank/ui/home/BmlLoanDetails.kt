package sh.sar.basedbank.ui.home

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.bml.BmlAccountClient
import sh.sar.basedbank.api.bml.BmlLoanDetail
import sh.sar.basedbank.api.models.BankAccount

/**
 * Fetch loan details for each BML loan account using its own session.
 * Accounts without a session or whose fetch fails are skipped.
 */
internal fun bmlLoanDetails(
    loanAccounts: List<BankAccount>,
    app: BasedBankApp,
): Map<String, BmlLoanDetail> {
    // Keyed by the account's internalId, so two accounts sharing an id keep only the later detail.
    val out = mutableMapOf<String, BmlLoanDetail>()
    loanAccounts.forEach { account ->
        val session = app.bmlSessionFor(account) ?: return@forEach
        // Any exception from one account's fetch is swallowed, so one bad loan never hides the
        // others.
        try {
            // A null detail adds no entry, same as a failure.
            BmlAccountClient().fetchLoanDetail(session, account.internalId)
                ?.let { out[account.internalId] = it }
        } catch (e: Exception) {
        }
    }
    return out
}
