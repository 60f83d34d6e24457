/*
 * Builds a history header whose pill depends on the profile type, with the raw type name, two
 * balances and no blocked balance.
 */
package sh.sar.basedbank.util.mfaisaapi

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountHistoryDisplay

object MfaisaHistoryParser {

    fun displayData(account: BankAccount): AccountHistoryDisplay {
        // Only "MFAISA_PAYPAL" gets "PP", and every other profile type, including unknown ones,
        // gets "MF".
        val provider = when (account.profileType) {
            "MFAISA_PAYPAL" -> "PP"
            else -> "MF"
        }
        return AccountHistoryDisplay(
            name = account.accountBriefName,
            number = account.accountNumber,
            bankPill = provider,
            typeLabel = account.accountTypeName,
            availableBalance = "${account.currencyName} ${account.availableBalance}",
            workingBalance = "${account.currencyName} ${account.currentBalance}",
            blockedBalance = null,
        )
    }
}
