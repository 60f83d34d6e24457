/*
 * Lets one list hold either a BankAccount or a MibCard, each case reading loginTag from its
 * wrapped object on every access.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.mib.MibCard
import sh.sar.basedbank.api.models.BankAccount

sealed class CardItem {
    abstract val loginTag: String

    data class Bml(val account: BankAccount) : CardItem() {
        override val loginTag get() = account.loginTag
    }

    data class Mib(val card: MibCard) : CardItem() {
        override val loginTag get() = card.loginTag
    }
}
