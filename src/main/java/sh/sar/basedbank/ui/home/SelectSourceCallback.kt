/*
 * Hands out selectSourceAccount as a function value bound to this fragment.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.models.BankAccount

internal fun TransferFragment.selectSourceCallback(): (BankAccount) -> Unit = ::selectSourceAccount
