/*
 * A RecyclerView adapter for one account's history, with a header card at position 0, then the
 * leading sections, then date-grouped transaction rows, then an optional loading footer at the
 * end. Rows after the header come from two lists, pendingItems and displayItems, and every
 * position change is worked out from their sizes. setTransactions rebuilds the dated list, and
 * appendTransactions extends it for paging, carrying lastInsertedDateKey so that a day already
 * shown gets no second header. Avatars are requested through callbacks, and the bitmaps come back
 * through updateImage or updateIconUrl, which refresh only the matching rows.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankTransaction
import sh.sar.basedbank.databinding.ItemAccountHistoryHeaderBinding
import sh.sar.basedbank.databinding.ItemDateHeaderBinding
import sh.sar.basedbank.databinding.ItemLoadingFooterBinding
import sh.sar.basedbank.databinding.ItemTransactionBinding
import sh.sar.basedbank.util.AccountHistoryDisplay

/**
 * account is only passed back through onTransferClick, and display supplies every field of the
 * header card.
 */
class AccountHistoryAdapter(
    private val account: BankAccount,
    private val display: AccountHistoryDisplay
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_TRANSACTION = 1
        const val TYPE_LOADING = 2
        const val TYPE_DATE_HEADER = 3

        /**
         * Parses timestamps written without a "T". BML_FMT parses ISO-style timestamps that have a
         * colon offset.
         */
        private val MIB_FMT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        private val BML_FMT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        /**
         * These four formats only produce display text, so they follow the device locale.
         */
        private val DATE_HEADER_FMT = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        private val DATE_ONLY_FMT   = SimpleDateFormat("MMM d, yyyy",  Locale.getDefault())
        private val TIME_FMT        = SimpleDateFormat("h:mm a",       Locale.getDefault())
        private val FULL_DATE_FMT   = SimpleDateFormat("MMM d, yyyy · h:mm a", Locale.getDefault())

        /**
         * Returns 0 for blank or unparsable input. take(25) keeps exactly the length of
         * yyyy-MM-ddTHH:mm:ss plus a +hh:mm offset (19 + 6 characters).
         */
        fun parseDateMillis(raw: String): Long {
            if (raw.isBlank()) return 0L
            return try {
                if (raw.contains("T")) BML_FMT.parse(raw.take(25))?.time ?: 0L
                else MIB_FMT.parse(raw)?.time ?: 0L
            } catch (_: Exception) { 0L }
        }

        /**
         * Follows the same rules as parseDateMillis, but returns null instead of 0, so each
         * formatter below can choose its own fallback.
         */
        private fun parseDate(raw: String): Date? =
            try {
                if (raw.contains("T")) BML_FMT.parse(raw.take(25))
                else MIB_FMT.parse(raw)
            } catch (_: Exception) { null }

        /**
         * When parsing fails, this falls back to the first 10 characters, which is the same slice
         * used as the grouping key.
         */
        fun formatDateHeader(raw: String): String {
            val d = parseDate(raw) ?: return raw.take(10)
            return DATE_HEADER_FMT.format(d)
        }

        fun formatDateOnly(raw: String): String {
            val d = parseDate(raw) ?: return raw.take(10)
            return DATE_ONLY_FMT.format(d)
        }

        /**
         * An unparsable date gives an empty time, so the row shows no time at all.
         */
        fun formatTime(raw: String): String {
            val d = parseDate(raw) ?: return ""
            return TIME_FMT.format(d)
        }

        fun formatFullDate(raw: String): String {
            val d = parseDate(raw) ?: return raw
            return FULL_DATE_FMT.format(d)
        }

        /**
         * Keeps the text before the first space, so "USD 1,250.00" becomes "USD ••••••". When
         * there is no space, the whole input becomes the prefix.
         */
        fun maskAmount(formatted: String): String {
            val prefix = formatted.substringBefore(' ', formatted)
            return "$prefix ••••••"
        }

        /**
         * This hex is the avatar's background when no bitmap is cached. Unknown sources get grey.
         */
        fun sourceColor(source: String): String = when (source) {
            "BML"      -> "#0066A1"
            "MIB"      -> "#FE860E"
            "BML_CARD" -> "#0066A1"
            else       -> "#888888"
        }
    }

    /**
     * Only the header row shows the toggle, so only position 0 is refreshed. The equality guard
     * skips a needless rebind.
     */
    var showDefaultToggle: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            notifyItemChanged(0)
        }
    /**
     * The header switch also sets this. Because of the guard, a value that is already set does not
     * rebind the header again.
     */
    var isDefaultAccount: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            notifyItemChanged(0)
        }
    var onDefaultToggle: ((Boolean) -> Unit)? = null
    var onTransferClick: ((BankAccount) -> Unit)? = null
    var onImageNeeded: ((counterpartyName: String) -> Unit)? = null
    var onIconUrlNeeded: ((iconUrl: String) -> Unit)? = null
    /**
     * One cache is keyed by counterparty name and the other by icon URL. bind checks the URL cache
     * first.
     */
    private val imageCache = mutableMapOf<String, Bitmap>()
    private val iconUrlCache = mutableMapOf<String, Bitmap>()

    private var hideAmounts: Boolean = false

    /**
     * Refreshes the header and each transaction row. Pending index i sits at i + 1, and display
     * index i sits at pendingItems.size + 1 + i. For example, with 2 pending items, display index
     * 0 is at position 3.
     */
    fun setHideAmounts(hide: Boolean) {
        if (hideAmounts == hide) return
        hideAmounts = hide
        notifyItemChanged(0)
        pendingItems.indices.forEach { if (pendingItems[it] is Item.Trx) notifyItemChanged(it + 1) }
        displayItems.indices.forEach { if (displayItems[it] is Item.Trx) notifyItemChanged(pendingItems.size + 1 + it) }
    }

    /**
     * Caches the bitmap, then rebinds every row for that counterparty so the avatar replaces the
     * initial.
     */
    fun updateImage(counterpartyName: String, bitmap: Bitmap) {
        imageCache[counterpartyName] = bitmap
        notifyTransactionRows { it.counterpartyName == counterpartyName }
    }

    fun updateIconUrl(url: String, bitmap: Bitmap) {
        iconUrlCache[url] = bitmap
        notifyTransactionRows { it.iconUrl == url }
    }

    /** Refreshes the pending rows (position i + 1) and display rows whose transaction matches. */
    private fun notifyTransactionRows(matches: (BankTransaction) -> Boolean) {
        pendingItems.forEachIndexed { i, item -> if (item is Item.Trx && matches(item.transaction)) notifyItemChanged(i + 1) }
        displayItems.forEachIndexed { i, item ->
            if (item is Item.Trx && matches(item.transaction)) notifyItemChanged(pendingItems.size + 1 + i)
        }
    }

    /**
     * Backs every position except the header and the footer.
     */
    private sealed class Item {
        /**
         * Leading-section rows set showDate to true. They are not under a day header, so they show
         * a date instead of a time.
         */
        data class Trx(val transaction: BankTransaction, val showDate: Boolean = false) : Item()
        data class DateHeader(val label: String) : Item()
    }

    private val pendingItems = mutableListOf<Item>()
    private val displayItems  = mutableListOf<Item>()
    /**
     * Holds the date key of the last dated row, so appendTransactions can continue the grouping.
     */
    private var lastInsertedDateKey = ""

    fun setPendingTransactions(transactions: List<BankTransaction>) {
        setLeadingSections(listOf("Pending" to transactions))
    }

    /**
     * A section with no transactions adds no header. Inserting or removing rows here shifts every
     * later position, so the whole list is reloaded.
     */
    fun setLeadingSections(sections: List<Pair<String, List<BankTransaction>>>) {
        pendingItems.clear()
        sections.forEach { (label, txs) ->
            if (txs.isNotEmpty()) {
                pendingItems.add(Item.DateHeader(label))
                txs.forEach { pendingItems.add(Item.Trx(it, showDate = true)) }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Clears the footer flag without notifying a removal, because notifyDataSetChanged below
     * covers it.
     */
    fun setTransactions(transactions: List<BankTransaction>) {
        _showLoadingFooter = false
        displayItems.clear()
        var lastDateKey = ""
        lastInsertedDateKey = ""
        transactions.forEach { tx ->
            val dateKey = tx.date.take(10)
            // A header goes in whenever the key differs from the previous transaction's key, so
            // only consecutive rows share one. Keys A, A, B, A give three headers.
            if (dateKey != lastDateKey) {
                displayItems.add(Item.DateHeader(formatDateHeader(tx.date)))
                lastDateKey = dateKey
            }
            displayItems.add(Item.Trx(tx))
        }
        lastInsertedDateKey = lastDateKey
        notifyDataSetChanged()
    }

    private var _showLoadingFooter = false

    var showLoadingFooter: Boolean
        get() = _showLoadingFooter
        set(value) {
            if (_showLoadingFooter == value) return
            if (value) {
                _showLoadingFooter = true
                // The flag is set first, so itemCount - 1 is now the footer's own position.
                notifyItemInserted(itemCount - 1)
            } else {
                // The position is captured before the flag is cleared, while itemCount still
                // counts the footer.
                val pos = itemCount - 1
                _showLoadingFooter = false
                notifyItemRemoved(pos)
            }
        }

    /**
     * An empty page returns early and leaves the footer as it is. Otherwise the footer is removed
     * first, so the inserted range starts right after the existing display rows.
     */
    fun appendTransactions(newTransactions: List<BankTransaction>) {
        if (newTransactions.isEmpty()) return
        if (_showLoadingFooter) {
            val pos = itemCount - 1
            _showLoadingFooter = false
            notifyItemRemoved(pos)
        }
        val start = displayItems.size
        newTransactions.forEach { tx ->
            val dateKey = tx.date.take(10)
            // If the first new transaction has the same date key as the last row already shown, it
            // joins that day without a new header.
            if (dateKey != lastInsertedDateKey) {
                displayItems.add(Item.DateHeader(formatDateHeader(tx.date)))
                lastInsertedDateKey = dateKey
            }
            displayItems.add(Item.Trx(tx))
        }
        val inserted = displayItems.size - start
        if (inserted > 0) notifyItemRangeInserted(pendingItems.size + 1 + start, inserted)
    }

    /**
     * The count is one header, then both item lists, then one footer when its flag is set.
     */
    override fun getItemCount(): Int =
        1 + pendingItems.size + displayItems.size + (if (_showLoadingFooter) 1 else 0)

    /**
     * Only valid for list-backed positions, never 0 or the footer. For example, with 3 pending
     * items, position 5 gives idx 4, which is displayItems[1].
     */
    private fun itemAt(position: Int): Item {
        val idx = position - 1
        return if (idx < pendingItems.size) pendingItems[idx]
               else displayItems[idx - pendingItems.size]
    }

    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> TYPE_HEADER
        // The footer is checked before itemAt, because its position has no backing item.
        _showLoadingFooter && position == itemCount - 1 -> TYPE_LOADING
        itemAt(position) is Item.DateHeader -> TYPE_DATE_HEADER
        else -> TYPE_TRANSACTION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER      -> HeaderVH(ItemAccountHistoryHeaderBinding.inflate(inflater, parent, false))
            TYPE_LOADING     -> LoadingVH(ItemLoadingFooterBinding.inflate(inflater, parent, false))
            TYPE_DATE_HEADER -> DateHeaderVH(ItemDateHeaderBinding.inflate(inflater, parent, false))
            else             -> TransactionVH(ItemTransactionBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * LoadingVH has nothing to bind, so it has no case here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderVH      -> holder.bind(display)
            is DateHeaderVH  -> holder.bind((itemAt(position) as Item.DateHeader).label)
            is TransactionVH -> { val t = itemAt(position) as Item.Trx; holder.bind(t.transaction, t.showDate) }
        }
    }

    // ── Header view holder ────────────────────────────────────────────────────

    inner class HeaderVH(private val b: ItemAccountHistoryHeaderBinding) :
        RecyclerView.ViewHolder(b.root) {

        fun bind(d: AccountHistoryDisplay) {
            b.tvHeaderAccountName.text   = d.name
            b.tvHeaderAccountNumber.text = d.number
            b.tvHeaderPillBank.text      = d.bankPill
            b.tvHeaderPillType.text      = d.typeLabel
            b.tvHeaderAvailable.text     = if (hideAmounts) maskAmount(d.availableBalance) else d.availableBalance
            b.tvHeaderBalance.text       = if (hideAmounts) maskAmount(d.workingBalance) else d.workingBalance

            // The blocked row is shown only when a blocked balance exists, and is hidden again
            // when a recycled holder binds without one.
            d.blockedBalance?.let {
                b.tvHeaderBlocked.text = if (hideAmounts) maskAmount(it) else it
                b.llHeaderBlocked.visibility = View.VISIBLE
            } ?: run {
                b.llHeaderBlocked.visibility = View.GONE
            }

            b.btnHeaderTransfer.setOnClickListener { onTransferClick?.invoke(account) }

            if (showDefaultToggle) {
                b.dividerDefaultAccount.visibility = View.VISIBLE
                b.llDefaultAccountRow.visibility   = View.VISIBLE
                // The old listener is removed first, so setting isChecked during a rebind does not
                // fire onDefaultToggle.
                b.switchDefaultAccount.setOnCheckedChangeListener(null)
                b.switchDefaultAccount.isChecked = isDefaultAccount
                b.switchDefaultAccount.setOnCheckedChangeListener { _, checked ->
                    isDefaultAccount = checked
                    onDefaultToggle?.invoke(checked)
                }
            } else {
                b.dividerDefaultAccount.visibility = View.GONE
                b.llDefaultAccountRow.visibility   = View.GONE
            }
        }
    }

    // ── Date header view holder ───────────────────────────────────────────────

    inner class DateHeaderVH(private val b: ItemDateHeaderBinding) :
        RecyclerView.ViewHolder(b.root) {
        fun bind(label: String) { b.tvDateHeader.text = label }
    }

    inner class LoadingVH(b: ItemLoadingFooterBinding) : RecyclerView.ViewHolder(b.root)

    // ── Transaction view holder ───────────────────────────────────────────────

    inner class TransactionVH(private val b: ItemTransactionBinding) :
        RecyclerView.ViewHolder(b.root) {

        /**
         * The avatar is a cached bitmap, or else a source-coloured circle showing an initial.
         */
        fun bind(trx: BankTransaction, showDate: Boolean = false) {
            val positive     = trx.amount >= 0
            val sourceHex    = sourceColor(trx.source)
            val partyName    = trx.counterpartyName
            // The initial comes from the counterparty name, or from the description when there is
            // no name. An empty string gives "?".
            val initial      = (partyName ?: trx.description).firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            // If the icon URL is not cached yet, this still falls back to a bitmap cached by
            // counterparty name.
            val cachedBitmap = (trx.iconUrl?.let { iconUrlCache[it] }) ?: partyName?.let { imageCache[it] }

            if (cachedBitmap != null) {
                val dr = RoundedBitmapDrawableFactory.create(b.root.resources, cachedBitmap)
                dr.isCircular = true
                b.fvAvatar.background = dr
                b.tvInitial.visibility = View.INVISIBLE
            } else {
                b.fvAvatar.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor(sourceHex))
                }
                b.tvInitial.visibility = View.VISIBLE
                b.tvInitial.text = initial
                // The icon URL request is preferred, and a name request is made only when there is
                // no URL. The callback runs on every bind until a bitmap arrives.
                if (trx.iconUrl != null) {
                    onIconUrlNeeded?.invoke(trx.iconUrl)
                } else if (partyName != null) {
                    onImageNeeded?.invoke(partyName)
                }
            }

            b.tvDescription.text = trx.description
            if (!partyName.isNullOrBlank()) {
                b.tvCounterparty.text    = partyName
                b.tvCounterparty.visibility = View.VISIBLE
            } else {
                b.tvCounterparty.visibility = View.GONE
            }

            b.tvDate.text = if (showDate) formatDateOnly(trx.date) else formatTime(trx.date)

            // The masked amount keeps only the currency and uses a neutral grey, so its sign stays
            // hidden.
            if (hideAmounts) {
                b.tvAmount.text = "${trx.currency} ••••••"
                b.tvAmount.setTextColor(Color.parseColor("#888888"))
            } else {
                // Zero counts as positive. An amount of -12.5 shows as "- USD 12.50" in the
                // red-orange colour.
                val sign   = if (positive) "+" else "-"
                val amount = String.format("%.2f", Math.abs(trx.amount))
                b.tvAmount.text = "$sign ${trx.currency} $amount"
                b.tvAmount.setTextColor(Color.parseColor(if (positive) "#4CAF50" else "#FF7043"))
            }

            b.root.setOnClickListener { showDetail(trx) }
        }

        /**
         * The title is the counterparty when it is non-blank, and the description otherwise.
         * Sections are separated by blank lines. "Type" appears only when the description is not
         * already the title, and "Reference" only when one is non-blank.
         */
        private fun showDetail(trx: BankTransaction) {
            val ctx = b.root.context
            val title = trx.counterpartyName?.takeIf { it.isNotBlank() } ?: trx.description

            val body = buildString {
                if (!trx.counterpartyName.isNullOrBlank()) appendLine("Type\n${trx.description}").also { appendLine() }
                val sign = if (trx.amount >= 0) "+" else "-"
                append("Amount\n$sign ${trx.currency} ${String.format("%.2f", Math.abs(trx.amount))}")
                appendLine().also { appendLine() }
                append("Date\n${formatFullDate(trx.date)}")
                appendLine().also { appendLine() }
                if (!trx.reference.isNullOrBlank()) {
                    append("Reference\n${trx.reference}")
                    appendLine().also { appendLine() }
                }
                append("Account\n${trx.accountDisplayName}")
            }

            MaterialAlertDialogBuilder(ctx)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show()
        }
    }
}
