/*
 * Builds the account-history header for an account tagged with the "BML" pill, using
 * BmlDashboardParser.productLabel so type labels match the account list.
 */
package sh.sar.basedbank.util.bmlapi

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountHistoryDisplay

object BmlHistoryParser {

    fun displayData(account: BankAccount): AccountHistoryDisplay {
        // The blocked amount appears only if it parses as a number above zero, so "0.00" or text
        // that is not a number gives null.
        return AccountHistoryDisplay(
            name = account.accountBriefName,
            number = account.accountNumber,
            bankPill = "BML",
            typeLabel = BmlDashboardParser.productLabel(account.accountTypeName),
            availableBalance = "${account.currencyName} ${account.availableBalance}",
            workingBalance = "${account.currencyName} ${account.currentBalance}",
            blockedBalance = if ((account.blockedAmount.toDoubleOrNull() ?: 0.0) > 0)
                "${account.currencyName} ${account.blockedAmount}" else null,
        )
    }
}
