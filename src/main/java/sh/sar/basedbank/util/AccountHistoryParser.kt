/*
 * Routes a BankAccount to its bank's history parser by exact bank code and returns that parser's
 * display data unchanged.
 */
package sh.sar.basedbank.util

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.bmlapi.BmlHistoryParser
import sh.sar.basedbank.util.fahipayapi.FahipayHistoryParser
import sh.sar.basedbank.util.mfaisaapi.MfaisaHistoryParser
import sh.sar.basedbank.util.mibapi.MibHistoryParser

object AccountHistoryParser {

    /**
     * Matching is case-sensitive, so "bml" or any unlisted code yields null, which callers must
     * handle.
     */
    fun from(account: BankAccount): AccountHistoryDisplay? = when (account.bank) {
        "MFAISA"   -> MfaisaHistoryParser.displayData(account)
        "FAHIPAY"  -> FahipayHistoryParser.displayData(account)
        "BML"      -> BmlHistoryParser.displayData(account)
        "MIB"      -> MibHistoryParser.displayData(account)
        else       -> null
    }
}
