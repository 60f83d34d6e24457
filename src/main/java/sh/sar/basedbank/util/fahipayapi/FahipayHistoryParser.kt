/*
 * Builds a history header tagged with the "FP" pill and the raw type name, with available and
 * working balances taken from availableBalance and currentBalance, and never a blocked balance.
 */
package sh.sar.basedbank.util.fahipayapi

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountHistoryDisplay

object FahipayHistoryParser {

    fun displayData(account: BankAccount): AccountHistoryDisplay {
        return AccountHistoryDisplay(
            name = account.accountBriefName,
            number = account.accountNumber,
            bankPill = "FP",
            typeLabel = account.accountTypeName,
            availableBalance = "${account.currencyName} ${account.availableBalance}",
            workingBalance = "${account.currencyName} ${account.currentBalance}",
            blockedBalance = null,
        )
    }
}
