/*
 * Card transactions split into statement, outstanding and unbilled lists.
 */
package sh.sar.basedbank.api.bml

import sh.sar.basedbank.api.models.BankTransaction

data class BmlCardHistoryResult(
    val statement: List<BankTransaction>,
    val outstanding: List<BankTransaction>,
    val unbilled: List<BankTransaction>,
)
