/*
 * Draws fallback avatars and backs a RecyclerView of contacts. The adapter keeps the full list and
 * a filtered copy; updateContacts and setFilter both rebuild the copy and redraw every row. Photos
 * arrive one at a time through updateImage into the imageCache map shared with the owner. Binding
 * reads that map, and on a miss draws initials and asks the owner through onFetchImage to load the
 * photo.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import sh.sar.basedbank.databinding.ItemContactBinding
import sh.sar.basedbank.util.ContactDisplay

/** A coloured circle with the name's first letter, for contacts without a photo. */
fun contactInitialsBitmap(name: String, colorHex: String, sizePx: Int): Bitmap {
    // A colour string that Color.parseColor rejects falls back to grey instead of throwing.
    val bgColor = try { Color.parseColor(colorHex) } catch (_: Exception) { Color.GRAY }
    // Square bitmap that starts transparent; the circle touches all four edges, so only the
    // corners stay clear.
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = bgColor
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)
    paint.color = Color.WHITE
    // The letter is 42% of the size, about 17px on a 40px avatar.
    paint.textSize = sizePx * 0.42f
    paint.textAlign = Paint.Align.CENTER
    // A name with no characters draws a question mark.
    val letter = name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    // Ascent is negative and descent positive, so subtracting their average puts the glyph's
    // vertical middle on the circle's centre.
    val yPos = sizePx / 2f - (paint.descent() + paint.ascent()) / 2f
    // x is the centre because the paint aligns text to the centre.
    canvas.drawText(letter, sizePx / 2f, yPos, paint)
    return bitmap
}

/** One tab's contact list: every contact, narrowed by the tab's category and the search text. */
class ContactsAdapter(
    private val imageCache: MutableMap<String, Bitmap>,
    private val onFetchImage: (String) -> Unit,
    private val onClick: (ContactDisplay) -> Unit,
    private val onPay: (ContactDisplay) -> Unit,
) : RecyclerView.Adapter<ContactsAdapter.ContactVH>() {

    /**
     * all is every contact given; shown is the filtered list that adapter positions index into.
     */
    private var all: List<ContactDisplay> = emptyList()
    private var shown: List<ContactDisplay> = emptyList()
    private var categoryId: String? = null
    private var search = ""

    /** A null category is the "All" tab. */
    fun setFilter(categoryId: String?, search: String) {
        this.categoryId = categoryId
        this.search = search
        applyFilter()
    }

    fun updateContacts(contacts: List<ContactDisplay>) {
        all = contacts
        applyFilter()
    }

    fun updateImage(hash: String, bitmap: Bitmap) {
        imageCache[hash] = bitmap
        // Only rows already showing that hash are redrawn; rows bound later read the cache entry
        // directly.
        shown.forEachIndexed { i, c -> if (c.imageHash == hash) notifyItemChanged(i) }
    }

    private fun applyFilter() {
        // A contact passes when its category matches or the tab is All, and, unless the search is
        // blank, the text appears case-insensitively in its nickname, holder name or account
        // number; for example a search of 77 keeps every contact whose account number contains 77.
        shown = all.filter { c ->
            (categoryId == null || c.categoryId == categoryId) &&
                (search.isBlank() ||
                    c.name.contains(search, ignoreCase = true) ||
                    c.realName.contains(search, ignoreCase = true) ||
                    c.accountNumber.contains(search, ignoreCase = true))
        }
        // A full redraw, since the filtered list can change at any position.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactVH =
        ContactVH(ItemContactBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ContactVH, position: Int) = holder.bind(shown[position])

    inner class ContactVH(private val binding: ItemContactBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(c: ContactDisplay) {
            binding.tvContactName.text = c.name
            binding.tvRealName.text = c.realName
            // The bank's holder name is shown only when it adds something to the nickname.
            binding.tvRealName.visibility =
                if (c.realName.isNotBlank() && c.realName != c.name) View.VISIBLE else View.GONE
            binding.tvContactAccount.text = c.accountNumber

            // A contact with no hash, or whose photo is not cached yet, gets initials.
            val photo = c.imageHash?.let { imageCache[it] }
            if (photo != null) {
                binding.ivContactPhoto.setImageBitmap(photo)
            } else {
                // 40dp in pixels, for example 120px at density 3; the initials bitmap is drawn
                // anew on each bind.
                val sizePx = (40 * binding.root.resources.displayMetrics.density).toInt()
                binding.ivContactPhoto.setImageBitmap(contactInitialsBitmap(c.name, c.bankColor, sizePx))
                // The fragment fetches it once and hands it back through updateImage.
                c.imageHash?.let(onFetchImage)
            }

            binding.btnTransferContact.visibility = if (c.canTransfer) View.VISIBLE else View.GONE
            // Listeners are set on every bind because a holder is reused for other contacts.
            binding.btnTransferContact.setOnClickListener { onPay(c) }
            binding.root.setOnClickListener { onClick(c) }
        }
    }
}
