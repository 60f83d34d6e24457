package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import sh.sar.basedbank.util.ContactDisplay

fun contactInitialsBitmap(name: String, colorHex: String, sizePx: Int): Bitmap = TODO("issue 12")

class ContactsAdapter(
    private val imageCache: MutableMap<String, Bitmap>,
    private val onFetchImage: (String) -> Unit,
    private val onClick: (ContactDisplay) -> Unit,
    private val onPay: (ContactDisplay) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun setFilter(categoryId: String?, search: String): Unit = TODO("issue 12")
    fun updateContacts(contacts: List<ContactDisplay>): Unit = TODO("issue 12")
    fun updateImage(hash: String, bitmap: Bitmap): Unit = TODO("issue 12")
    override fun getItemCount(): Int = TODO("issue 12")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TODO("issue 12")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int): Unit = TODO("issue 12")
}
