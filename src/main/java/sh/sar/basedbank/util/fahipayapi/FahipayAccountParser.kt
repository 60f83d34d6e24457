/*
 * Maps a BankAccount to an AccountListDisplay row that shows the raw type name unchanged and
 * formats the balance as currency followed by the available amount.
 */
package sh.sar.basedbank.util.fahipayapi

import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.AccountListDisplay

object FahipayAccountParser {

    fun displayData(account: BankAccount): AccountListDisplay =
        AccountListDisplay(
            name = account.accountBriefName,
            number = account.accountNumber,
            typeLabel = account.accountTypeName,
            balance = "${account.currencyName} ${account.availableBalance}",
        )
}
