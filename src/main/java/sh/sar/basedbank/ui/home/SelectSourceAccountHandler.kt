package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.models.BankAccount

// Forwards a chosen account to the fragment as the new source account.
internal class SelectSourceAccountHandler(
    private val fragment: TransferFragment
) : (BankAccount) -> Unit {

    override fun invoke(account: BankAccount) {
        // Selection logic lives in the fragment, and this only forwards the account.
        fragment.selectSourceAccount(account)
    }
}
