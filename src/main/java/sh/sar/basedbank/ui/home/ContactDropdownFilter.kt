/*
 * Suggests contacts: performFiltering builds the match list, publishResults hands it to the
 * adapter's filtered list and redraws, and picking inserts no text.
 */
package sh.sar.basedbank.ui.home

import android.widget.Filter

import sh.sar.basedbank.api.models.BankContact

// Matches contacts by nickname, name or account once at least three characters are typed; at most eight results.
class ContactDropdownFilter internal constructor(
    private val adapter: TransferFragment.ContactDropdownAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // Null input becomes an empty query, which is below three characters and so yields no
        // suggestions.
        val query = constraint?.toString()?.trim() ?: ""
        val list = if (!adapter.isDisabled() && query.length >= 3) {
            // Case is ignored, so "ali" matches the nickname "Alice". A disabled adapter also gets
            // nothing.
            adapter.source.filter { contact ->
                contact.benefNickName.contains(query, true) ||
                    contact.benefName.contains(query, true) ||
                    contact.benefAccount.contains(query, true)
            }.take(8)
        } else {
            emptyList()
        }
        val results = FilterResults()
        results.values = list
        results.count = list.size
        return results
    }

    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // Missing or non-list results clear the suggestions.
        adapter.filtered = (results?.values as? List<BankContact>) ?: emptyList()
        adapter.notifyDataSetChanged()
    }

    override fun convertResultToString(resultValue: Any?): String {
        return ""
    }
}
