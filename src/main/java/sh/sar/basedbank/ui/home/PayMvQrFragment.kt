package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import sh.sar.basedbank.api.models.BankAccount

class PayMvQrFragment : Fragment() {
    companion object {
        fun forContact(accountNumber: String, accountName: String, bank: String): PayMvQrFragment = TODO("issue 11")
    }

    data class QrTarget(val accountNumber: String, val name: String, val bank: String)

    internal val viewModel: HomeViewModel by activityViewModels()
    internal val dropdownProfileImageCache = mutableMapOf<String, Bitmap>()

    inner class QrAccountAdapter(val accounts: List<BankAccount>) : BaseAdapter(), Filterable {
        override fun getCount() = accounts.size
        override fun getItem(position: Int) = accounts[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = TODO("issue 11")
        override fun getFilter(): Filter = QrAccountFilter(this)
    }
}
