/*
 * Turns a BankAccount into an AccountListDisplay row for the account list, or null for loan and
 * debit profiles. Prepaid and credit profiles get a card row, and every other profile gets a plain
 * row. Both kinds of row use productLabel for the type text and listBalance for the balance text.
 * BmlHistoryParser also calls productLabel, so the labels match across both screens.
 */
package sh.sar.basedbank.util.bmlapi

import sh.sar.basedbank.R
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountListDisplay

object BmlDashboardParser {

    fun displayData(account: BankAccount): AccountListDisplay? {
        // Loan and debit profiles get no entry in the account list
        if (account.profileType == "BML_LOAN") return null
        if (account.profileType == "BML_DEBIT") return null

        // A card row shows a brand icon, plus a status label only when statusDesc is not "Active"
        // (case ignored), so "ACTIVE" gives null. A plain row shows a blocked amount instead.
        return when (account.profileType) {
            "BML_PREPAID",
            "BML_CREDIT" ->
                AccountListDisplay(
                    name = account.accountBriefName,
                    number = account.accountNumber,
                    typeLabel = productLabel(account.accountTypeName),
                    balance = listBalance(account),
                    isCard = true,
                    cardBrandIcon = cardBrandIcon(account.accountTypeName),
                    statusLabel = if (!account.statusDesc.equals("Active", ignoreCase = true)) account.statusDesc else null,
                )
            else ->
                AccountListDisplay(
                    name = account.accountBriefName,
                    number = account.accountNumber,
                    typeLabel = productLabel(account.accountTypeName),
                    balance = listBalance(account),
                    blockedBalance = if ((account.blockedAmount.toDoubleOrNull() ?: 0.0) > 0)
                        "${account.currencyName} ${account.blockedAmount}" else null,
                )
        }
    }

    /**
     * Matching trims and uppercases the name first, so " savings account " gives "Savings". Any
     * other name is title-cased, for example "FIXED DEPOSIT" becomes "Fixed Deposit".
     */
    fun productLabel(raw: String): String =
        when (raw.trim().uppercase()) {
            "SAVINGS ACCOUNT"                   -> "Savings"
            "CURRENT ACCOUNT(BUSINESS)",
            "CURRENT ACCOUNT(PERSONAL)",
            "CURRENT ACCOUNT"                   -> "Current"
            "WADIAH RETAIL CURRENT ACCOUNT",
            "WADIAH BUSINESS CURRENT ACCOUNT"   -> "Islamic Current"
            "BML ISLAMIC SAVINGS ACCOUNT"       -> "Islamic Savings"
            else                                -> toTitleCase(raw)
        }

    fun listBalance(account: BankAccount): String =
        "${account.currencyName} ${account.availableBalance}"

    /**
     * Checks run in order and ignore case, so a name containing both "VISA" and "MASTERCARD" gets
     * the Visa icon. Names with no brand get the generic card icon.
     */
    fun cardBrandIcon(productName: String): Int =
        when {
            productName.contains("AMEX", ignoreCase = true) ||
            productName.contains("AMERICAN EXPRESS", ignoreCase = true) -> R.drawable.americanexpress
            productName.contains("VISA", ignoreCase = true)             -> R.drawable.visa
            productName.contains("MASTERCARD", ignoreCase = true)       -> R.drawable.mastercard
            else                                                         -> R.drawable.ic_nav_card
        }

    /**
     * Splitting on single spaces keeps runs of spaces as empty words, so "hello  WORLD" becomes
     * "Hello  World".
     */
    fun toTitleCase(input: String): String =
        input.trim().lowercase().split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercaseChar() }
        }
}
