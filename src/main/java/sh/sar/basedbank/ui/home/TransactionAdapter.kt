/*
 * Flattens a list of BankTransaction into RecyclerView rows, inserting a date-header row whenever
 * the day changes, plus an optional loading footer after every other row. getItemViewType picks
 * one of three view holders per position, and onBindViewHolder fills it. Avatars come from two
 * bitmap caches. When neither cache has a bitmap, bind shows a coloured initial and asks the host
 * through onIconUrlNeeded or onImageNeeded. The host answers through updateIconUrl or updateImage,
 * which store the bitmap and rebind the matching rows.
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
import sh.sar.basedbank.api.models.BankTransaction
import sh.sar.basedbank.databinding.ItemDateHeaderBinding
import sh.sar.basedbank.databinding.ItemLoadingFooterBinding
import sh.sar.basedbank.databinding.ItemTransactionBinding

class TransactionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_TRANSACTION = 0
        const val TYPE_LOADING     = 1
        const val TYPE_DATE_HEADER = 2
    }

    /**
     * Headers and transactions sit interleaved in one list, so an index into displayItems is also
     * the adapter position, except for the footer.
     */
    private sealed class Item {
        data class DateHeader(val label: String) : Item()
        data class Trx(val transaction: BankTransaction) : Item()
    }

    private val displayItems = mutableListOf<Item>()
    /**
     * Keyed by counterparty name, while iconUrlCache below is keyed by icon URL; both only grow.
     */
    private val imageCache = mutableMapOf<String, Bitmap>()
    private val iconUrlCache = mutableMapOf<String, Bitmap>()
    /**
     * Kept apart from the public property so the setter can compute the footer position before or
     * after flipping the flag.
     */
    private var _showLoadingFooter = false

    var onImageNeeded: ((counterpartyName: String) -> Unit)? = null
    var onIconUrlNeeded: ((url: String) -> Unit)? = null
    var hideAmounts = false
        set(value) { if (field != value) { field = value; notifyDataSetChanged() } }

    var showLoadingFooter: Boolean
        get() = _showLoadingFooter
        set(value) {
            if (_showLoadingFooter == value) return
            // After the flag is set, itemCount - 1 is the footer's new index (5 rows puts the
            // footer at 5). On removal the position is read before clearing the flag, because
            // itemCount shrinks by one afterwards.
            if (value) { _showLoadingFooter = true; notifyItemInserted(itemCount - 1) }
            else { val pos = itemCount - 1; _showLoadingFooter = false; notifyItemRemoved(pos) }
        }

    /**
     * Rebinds every transaction row with this counterparty name so bind can read the new bitmap.
     * Rows that have an iconUrl with a cached icon keep showing the icon, since that cache is
     * checked first.
     */
    fun updateImage(counterpartyName: String, bitmap: Bitmap) {
        imageCache[counterpartyName] = bitmap
        displayItems.forEachIndexed { idx, item ->
            if (item is Item.Trx && item.transaction.counterpartyName == counterpartyName)
                notifyItemChanged(idx)
        }
    }

    fun updateIconUrl(url: String, bitmap: Bitmap) {
        iconUrlCache[url] = bitmap
        displayItems.forEachIndexed { idx, item ->
            if (item is Item.Trx && item.transaction.iconUrl == url)
                notifyItemChanged(idx)
        }
    }

    /**
     * The footer adds one position past the end of displayItems when shown.
     */
    override fun getItemCount() = displayItems.size + if (_showLoadingFooter) 1 else 0

    override fun getItemViewType(position: Int) = when {
        // This check must come first, because the footer position equals displayItems.size and
        // indexing the list there would be out of range.
        _showLoadingFooter && position == displayItems.size -> TYPE_LOADING
        displayItems[position] is Item.DateHeader           -> TYPE_DATE_HEADER
        else                                                -> TYPE_TRANSACTION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_LOADING     -> LoadingVH(ItemLoadingFooterBinding.inflate(inf, parent, false))
            TYPE_DATE_HEADER -> DateHeaderVH(ItemDateHeaderBinding.inflate(inf, parent, false))
            else             -> TransactionVH(ItemTransactionBinding.inflate(inf, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because getItemViewType chose the holder type from the same item; the
        // loading footer has nothing to bind.
        if (holder is DateHeaderVH) holder.bind((displayItems[position] as Item.DateHeader).label)
        else if (holder is TransactionVH) holder.bind((displayItems[position] as Item.Trx).transaction)
    }

    inner class LoadingVH(b: ItemLoadingFooterBinding) : RecyclerView.ViewHolder(b.root)

    inner class DateHeaderVH(private val b: ItemDateHeaderBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(label: String) { b.tvDateHeader.text = label }
    }

    inner class TransactionVH(private val b: ItemTransactionBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(trx: BankTransaction) {
            // A zero amount counts as a credit, so it shows "+" in green.
            val isCredit = trx.amount >= 0
            val avatarColor = AccountHistoryAdapter.sourceColor(trx.source)
            val displayName = trx.counterpartyName ?: trx.description
            // For example, "coffee shop" gives "C", and an empty name gives "?".
            val initial = displayName.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            val iconUrl = trx.iconUrl
            // Icon URL image first, then the counterparty image as fallback
            val cachedBitmap = iconUrl?.let { iconUrlCache[it] }
                ?: trx.counterpartyName?.let { imageCache[it] }

            if (cachedBitmap != null) {
                val roundedDrawable = RoundedBitmapDrawableFactory
                    .create(b.root.resources, cachedBitmap).also { it.isCircular = true }
                b.fvAvatar.background = roundedDrawable
                b.tvInitial.visibility = View.INVISIBLE
            } else {
                val circleBg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor(avatarColor))
                }
                b.fvAvatar.background = circleBg
                b.tvInitial.visibility = View.VISIBLE
                b.tvInitial.text = initial
                // Only one request is made per bind. A row with an iconUrl asks only for the icon,
                // even when it also has a counterparty name. The request repeats on every rebind
                // until the bitmap arrives.
                when {
                    iconUrl != null -> onIconUrlNeeded?.invoke(iconUrl)
                    trx.counterpartyName != null -> onImageNeeded?.invoke(trx.counterpartyName)
                }
            }

            b.tvDescription.text = trx.description
            b.tvCounterparty.text = trx.accountDisplayName
            b.tvCounterparty.visibility = View.VISIBLE
            b.tvDate.text = AccountHistoryAdapter.formatTime(trx.date)
            if (hideAmounts) {
                b.tvAmount.text = "${trx.currency} ••••••"
                b.tvAmount.setTextColor(Color.parseColor("#888888"))
            } else {
                val sign = if (isCredit) "+" else "-"
                // For example, -12.5 becomes "12.50" and is shown as "- EUR 12.50". String.format
                // uses the default locale, so the decimal separator can differ.
                val amountStr = String.format("%.2f", Math.abs(trx.amount))
                b.tvAmount.text = "$sign ${trx.currency} $amountStr"
                b.tvAmount.setTextColor(Color.parseColor(if (isCredit) "#4CAF50" else "#FF7043"))
            }
            // The listener is set on every bind because holders are recycled and must open the
            // detail for the transaction they currently show.
            b.root.setOnClickListener { showDetail(trx) }
        }

        private fun showDetail(trx: BankTransaction) {
            // The "Type" section below is added only when the counterparty is the title, so the
            // description is not shown twice.
            val title = if (trx.counterpartyName.isNullOrBlank())
                trx.description
            else
                trx.counterpartyName
            val msg = buildString {
                if (!trx.counterpartyName.isNullOrBlank()) {
                    append("Type\n${trx.description}\n\n")
                }
                val sign = if (trx.amount >= 0) "+" else "-"
                val amountStr = String.format("%.2f", Math.abs(trx.amount))
                append("Amount\n$sign ${trx.currency} $amountStr\n\n")
                append("Date\n${AccountHistoryAdapter.formatFullDate(trx.date)}\n\n")
                if (!trx.reference.isNullOrBlank()) append("Reference\n${trx.reference}\n\n")
                append("Account\n${trx.accountDisplayName}")
            }
            MaterialAlertDialogBuilder(b.root.context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Grouping compares each transaction with the one before it, so the input must already be
     * ordered by date. Days A, A, B, A yield the headers A, B and A again. The footer flag is
     * cleared without its own notify, because notifyDataSetChanged covers it.
     */
    fun setTransactions(transactions: List<BankTransaction>) {
        _showLoadingFooter = false
        displayItems.clear()
        var lastDate = ""
        transactions.forEach { trx ->
            val date = trx.date.take(10)
            if (date != lastDate) {
                lastDate = date
                displayItems += Item.DateHeader(AccountHistoryAdapter.formatDateHeader(trx.date))
            }
            displayItems += Item.Trx(trx)
        }
        notifyDataSetChanged()
    }
}
