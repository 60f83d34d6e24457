/*
 * Preformatted text for one account's history header, where bankPill and blockedBalance may be
 * null.
 */
package sh.sar.basedbank.util

data class AccountHistoryDisplay(
    val name: String,
    val number: String,
    val bankPill: String?,
    val typeLabel: String,
    val availableBalance: String,
    val workingBalance: String,
    val blockedBalance: String?
)
