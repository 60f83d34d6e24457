/*
 * Filter that never narrows: whatever the constraint, it returns every account the adapter holds,
 * refreshes the adapter, and turns a picked account into its display text.
 */
package sh.sar.basedbank.ui.home

import android.widget.Filter
import sh.sar.basedbank.api.models.BankAccount

class QrAccountFilter(private val adapter: PayMvQrFragment.QrAccountAdapter) : Filter() {
    override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
        values = adapter.accounts; count = adapter.accounts.size
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) = adapter.notifyDataSetChanged()

    override fun convertResultToString(resultValue: Any?): String {
        val account = resultValue as? BankAccount ?: return ""
        // Only BML accounts with a non-blank profile name get the "name · " prefix before the
        // brief name; any other value yields an empty string.
        val profile = if (account.bank == "BML" && account.profileName.isNotBlank())
            "${account.profileName} · " else ""
        return profile + account.accountBriefName
    }
}
