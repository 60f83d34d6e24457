/*
 * Builds an account list row with a mapped type label, shown with a blocked amount only when that
 * amount parses above zero.
 */
package sh.sar.basedbank.util.mibapi

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountListDisplay

object MibAccountParser {

    fun displayData(account: BankAccount): AccountListDisplay {
        return AccountListDisplay(
            name = account.accountBriefName,
            number = account.accountNumber,
            typeLabel = productLabel(account.accountTypeName),
            balance = "${account.currencyName} ${account.availableBalance}",
            blockedBalance = if ((account.blockedAmount.toDoubleOrNull() ?: 0.0) > 0)
                "${account.currencyName} ${account.blockedAmount}" else null,
        )
    }

    /**
     * Matching trims and uppercases the name, so "saving account" gives "Savings". Unmatched names
     * are only trimmed, not title-cased as in BmlDashboardParser.
     */
    fun productLabel(raw: String): String =
        when (raw.trim().uppercase()) {
            "SAVING ACCOUNT"  -> "Savings"
            "CURRENT ACCOUNT" -> "Current"
            else              -> raw.trim()
        }
}
