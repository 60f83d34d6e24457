/*
 * Renders a sectioned list of transfer targets for choosing a destination account. submitList
 * swaps in the whole list of headers and rows, and getItemViewType picks a header or row holder
 * for each position. Each row takes its icon from a bitmap cache keyed by image hash, shared with
 * the caller. On a cache miss it shows a bank logo or a letter tile and asks the caller, through
 * onImageNeeded, to fetch the image. When the caller later passes the bitmap to updateImage, the
 * cache is filled and matching rows redraw. Taps reach onItemClick only for rows that are neither
 * inactive nor the source account.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.ItemPickerRowBinding
import sh.sar.basedbank.databinding.ItemPickerSectionHeaderBinding

/**
 * imageCache belongs to the caller. updateImage writes into it and RowVH.bind reads from it, so
 * entries the caller adds directly also show on the next bind.
 */
class ContactPickerAdapter(
    private val imageCache: MutableMap<String, Bitmap>,
    private val onItemClick: (accountNumber: String, displayName: String) -> Unit,
    private val onSameAsFrom: () -> Unit,
    private val onImageNeeded: ((String) -> Unit)? = null,
    private val onItemLongClick: ((accountNumber: String, anchorView: View) -> Boolean)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
    }

    sealed class PickerItem {
        data class Header(val title: String) : PickerItem()
        data class Row(
            val accountNumber: String,
            val displayName: String,
            val subtitle: String,
            val colorHex: String,
            val isSameAsFrom: Boolean = false,
            val isManualEntry: Boolean = false,
            val imageHash: String? = null,
            val inactiveReason: String? = null,
            val balance: String? = null,
            val bankLogoRes: Int? = null,
        ) : PickerItem()
    }

    /**
     * Only submitList replaces this list, so positions stay valid until the next submit.
     */
    private var items: List<PickerItem> = emptyList()

    fun updateImage(hash: String, bitmap: Bitmap) {
        imageCache[hash] = bitmap
        // Every row carrying this hash is notified, as one contact can show in several sections.
        items.forEachIndexed { idx, it -> if (it is PickerItem.Row && it.imageHash == hash) notifyItemChanged(idx) }
    }

    /**
     * There is no diffing, so every visible row rebinds. Each rebind of a row whose image is not
     * cached calls onImageNeeded again, so callers can get repeated requests for the same hash.
     */
    fun submitList(newItems: List<PickerItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is PickerItem.Header -> TYPE_HEADER
        is PickerItem.Row -> TYPE_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderVH(ItemPickerSectionHeaderBinding.inflate(inflater, parent, false))
        } else {
            RowVH(ItemPickerRowBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * These casts hold because onCreateViewHolder built the holder from getItemViewType for the
     * item at this same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is PickerItem.Header -> (holder as HeaderVH).bind(item)
            is PickerItem.Row -> (holder as RowVH).bind(item)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class HeaderVH(private val binding: ItemPickerSectionHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: PickerItem.Header) {
            binding.tvHeader.text = item.title
        }
    }

    inner class RowVH(private val binding: ItemPickerRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: PickerItem.Row) {
            binding.tvPrimary.text = item.displayName
            binding.tvSecondary.text = item.subtitle

            // Both branches set visibility because holders are recycled; otherwise a row without a
            // balance could keep a shown balance from an earlier row.
            if (item.balance != null) {
                binding.tvBalance.text = item.balance
                binding.tvBalance.visibility = View.VISIBLE
            } else {
                binding.tvBalance.visibility = View.GONE
            }

            // A cached bitmap takes priority over a bank logo. A row with both a hash and a logo
            // shows the logo until updateImage fills the cache, then shows the bitmap.
            val cachedBitmap = item.imageHash?.let { imageCache[it] }
            when {
                cachedBitmap != null -> {
                    binding.ivIcon.scaleType = ImageView.ScaleType.CENTER_CROP
                    binding.ivIcon.setImageBitmap(cachedBitmap)
                }
                item.bankLogoRes != null -> {
                    // Show bank logo immediately; trigger contact avatar fetch only.
                    binding.ivIcon.scaleType = ImageView.ScaleType.FIT_CENTER
                    binding.ivIcon.setImageResource(item.bankLogoRes)
                    if (item.imageHash != null) onImageNeeded?.invoke(item.imageHash)
                }
                else -> {
                    binding.ivIcon.scaleType = ImageView.ScaleType.CENTER_CROP
                    // For example, "alice" gives "A", and an empty display name gives "?".
                    val letter = when {
                        item.isManualEntry -> "→"
                        else -> item.displayName.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                    }
                    // Manual-entry rows use a fixed colour instead of the row's colorHex.
                    val bgHex = if (item.isManualEntry) "#546E7A" else item.colorHex
                    binding.ivIcon.setImageBitmap(makeInitialsBitmap(letter, bgHex, binding.ivIcon.context))
                    if (item.imageHash != null) onImageNeeded?.invoke(item.imageHash)
                }
            }

            // The row is dimmed to 0.4 alpha but stays clickable, so a tap can show why it cannot
            // be chosen.
            val dimmed = item.isSameAsFrom || item.inactiveReason != null
            binding.root.alpha = if (dimmed) 0.4f else 1f

            binding.root.setOnClickListener {
                // inactiveReason is checked first, so a row that is both inactive and the source
                // account shows the inactive reason.
                when {
                    item.inactiveReason != null ->
                        Toast.makeText(binding.root.context, item.inactiveReason, Toast.LENGTH_SHORT).show()
                    item.isSameAsFrom ->
                        Toast.makeText(binding.root.context, R.string.transfer_same_account, Toast.LENGTH_SHORT).show()
                    else -> onItemClick(item.accountNumber, item.displayName)
                }
            }
            // Without a long-click callback this returns false, so the long press is not consumed.
            binding.root.setOnLongClickListener { view ->
                onItemLongClick?.invoke(item.accountNumber, view) ?: false
            }
        }

        // 44dp in pixels; at density 2.75 it gives 121.
        private fun makeInitialsBitmap(letter: String, colorHex: String, context: Context): Bitmap =
            contactInitialsBitmap(letter, colorHex, (44 * context.resources.displayMetrics.density).toInt())
    }
}
