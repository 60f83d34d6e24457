/*
 * Builds the account-history header for an account tagged with the "MIB" pill, using
 * MibAccountParser.productLabel so type labels match the account list.
 */
package sh.sar.basedbank.util.mibapi

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountHistoryDisplay

object MibHistoryParser {

    fun displayData(account: BankAccount): AccountHistoryDisplay {
        // Working balance comes from currentBalance. The blocked amount appears only if it parses
        // as a number above zero.
        return AccountHistoryDisplay(
            name = account.accountBriefName,
            number = account.accountNumber,
            bankPill = "MIB",
            typeLabel = MibAccountParser.productLabel(account.accountTypeName),
            availableBalance = "${account.currencyName} ${account.availableBalance}",
            workingBalance = "${account.currencyName} ${account.currentBalance}",
            blockedBalance = if ((account.blockedAmount.toDoubleOrNull() ?: 0.0) > 0)
                "${account.currencyName} ${account.blockedAmount}" else null,
        )
    }
}
