/*
 * Backs the account dropdown with a filter that ignores typed text and always reports the
 * adapter's full item list, so every account stays offered.
 */
package sh.sar.basedbank.ui.home

import android.widget.Filter

// Never filters: always returns every account of the adapter.
class AccountDropdownFilter internal constructor(
    private val adapter: TransferFragment.AccountDropdownAdapter
) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        results.values = adapter.items
        results.count = adapter.items.size
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // Results are ignored; the adapter's own items are simply redrawn.
        adapter.notifyDataSetChanged()
    }

    override fun convertResultToString(resultValue: Any?): String {
        // Picking an account inserts no text into the field.
        return ""
    }
}
