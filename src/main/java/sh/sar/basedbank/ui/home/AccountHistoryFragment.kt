package sh.sar.basedbank.ui.home

import androidx.fragment.app.Fragment
import sh.sar.basedbank.api.models.BankAccount

class AccountHistoryFragment : Fragment() {
    companion object {
        fun newInstance(account: BankAccount): AccountHistoryFragment = TODO("issue 9")
    }
}
