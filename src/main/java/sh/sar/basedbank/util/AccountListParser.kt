/*
 * Picks the list-row formatter for a BankAccount from its bank code, like AccountHistoryParser but
 * with the dashboard and account parsers.
 */
package sh.sar.basedbank.util

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.bmlapi.BmlDashboardParser
import sh.sar.basedbank.util.fahipayapi.FahipayAccountParser
import sh.sar.basedbank.util.mfaisaapi.MfaisaAccountParser
import sh.sar.basedbank.util.mibapi.MibAccountParser

/**
 * Only the exact codes MFAISA, FAHIPAY, BML and MIB produce a row; any other code, or different
 * case, returns null.
 */
object AccountListParser {

    /**
     * Creates an AccountListDisplay from a BankAccount using provider-specific parsers.
     */
    fun from(account: BankAccount): AccountListDisplay? = when (account.bank) {
        "MFAISA" -> MfaisaAccountParser.displayData(account)
        "FAHIPAY" -> FahipayAccountParser.displayData(account)
        "BML" -> BmlDashboardParser.displayData(account)
        "MIB" -> MibAccountParser.displayData(account)
        else -> null
    }
}
