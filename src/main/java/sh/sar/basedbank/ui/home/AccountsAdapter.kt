package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import sh.sar.basedbank.api.models.BankAccount

class AccountsAdapter(
    private var accounts: List<BankAccount>,
    private val onClick: (BankAccount) -> Unit,
    private val profileImageFetcher: (String, (Bitmap) -> Unit) -> Unit,
    private val profileImageLoader: (loginTag: String, profileId: String, (Bitmap) -> Unit) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun setOnTransferClick(listener: (BankAccount) -> Unit): Unit = TODO("issue 9")
    fun updateAccounts(list: List<BankAccount>): Unit = TODO("issue 9")
    fun setHideAmounts(hide: Boolean): Unit = TODO("issue 9")
    override fun getItemCount(): Int = TODO("issue 9")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TODO("issue 9")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int): Unit = TODO("issue 9")
}
