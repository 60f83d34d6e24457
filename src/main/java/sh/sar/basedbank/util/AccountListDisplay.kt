/*
 * Preformatted text for one accounts-list row; cards set isCard, and cardBrandIcon is an int that
 * defaults to 0.
 */
package sh.sar.basedbank.util

data class AccountListDisplay(
    val name: String,
    val number: String,
    val typeLabel: String,
    val balance: String,
    val blockedBalance: String? = null,
    val isCard: Boolean = false,
    val cardBrandIcon: Int = 0,
    val statusLabel: String? = null
)
