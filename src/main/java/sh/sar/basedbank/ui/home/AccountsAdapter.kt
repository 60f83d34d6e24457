/*
 * Turns a flat list of bank accounts into RecyclerView rows grouped under profile headers.
 * buildRows runs at construction and on every updateAccounts, pairing each account with its list
 * display. getItemViewType then chooses a header, card or account layout for each row. Bound rows
 * send taps to onClick and the transfer button to the listener from setOnTransferClick. Amounts
 * are masked while hideAmounts is on. Account rows fetch a profile picture through one of the two
 * image callbacks passed in.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import sh.sar.basedbank.R
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.ItemAccountBinding
import sh.sar.basedbank.databinding.ItemCardBinding
import sh.sar.basedbank.databinding.ItemProfileHeaderBinding
import sh.sar.basedbank.util.AccountListDisplay
import sh.sar.basedbank.util.AccountListParser

/**
 * The account list: a header per profile, then that profile's accounts and cards. Accounts the
 * list parser gives no display for (BML loans and debit cards, unknown banks) are left out.
 */
class AccountsAdapter(
    private var accounts: List<BankAccount>,
    private val onClick: (BankAccount) -> Unit,
    private val profileImageFetcher: (String, (Bitmap) -> Unit) -> Unit,
    private val profileImageLoader: (loginTag: String, profileId: String, (Bitmap) -> Unit) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View type codes returned by getItemViewType. Entries whose display is a card get
         * TYPE_CARD; all other entries get TYPE_ACCOUNT.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ACCOUNT = 1
        private const val TYPE_CARD = 2
    }

    /**
     * A row is either a profile header or an account entry carrying its precomputed display.
     */
    private sealed class Row {
        data class Header(val name: String, val bank: String) : Row()
        data class Entry(val account: BankAccount, val display: AccountListDisplay) : Row()
    }

    /**
     * Built once from the constructor list; positions index into this list, not into accounts.
     */
    private var rows: List<Row> = buildRows(accounts)
    /**
     * Null until set, and transfer taps do nothing before then.
     */
    private var onTransferClick: ((BankAccount) -> Unit)? = null
    private var hideAmounts = false

    fun setOnTransferClick(listener: (BankAccount) -> Unit) { onTransferClick = listener }

    fun updateAccounts(list: List<BankAccount>) {
        accounts = list
        rows = buildRows(list)
        // A full rebind, since the grouping and the number of rows may both change.
        notifyDataSetChanged()
    }

    fun setHideAmounts(hide: Boolean) {
        // Skips when the value is unchanged, avoiding a needless full rebind.
        if (hideAmounts == hide) return
        hideAmounts = hide
        notifyDataSetChanged()
    }

    /**
     * Grouped by login and profile in first-seen order, so the login order the view model sorts by
     * is kept and a profile gets one header even if its accounts arrive apart.
     */
    private fun buildRows(list: List<BankAccount>): List<Row> =
        list.mapNotNull { a -> AccountListParser.from(a)?.let { Row.Entry(a, it) } }
            .groupBy { "${it.account.loginTag}|${it.account.profileId}" }
            .values.flatMap { entries ->
                val first = entries.first().account
                // Each group's header takes the name and bank of its first account. For example,
                // A(l1,p1), B(l1,p2), C(l1,p1) give: header p1, A, C, header p2, B.
                listOf(Row.Header(first.profileName, first.bank)) + entries
            }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = when (val row = rows[position]) {
        is Row.Header -> TYPE_HEADER
        is Row.Entry -> if (row.display.isCard) TYPE_CARD else TYPE_ACCOUNT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderVH(ItemProfileHeaderBinding.inflate(inflater, parent, false))
            TYPE_CARD   -> CardVH(ItemCardBinding.inflate(inflater, parent, false))
            else        -> AccountVH(ItemAccountBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // The holder type always matches the row, because both come from the same position through
        // getItemViewType. The casts rely on that.
        when (holder) {
            is HeaderVH  -> (row as Row.Header).let { holder.bind(it.name, it.bank) }
            is AccountVH -> (row as Row.Entry).let { holder.bind(it.account, it.display) }
            is CardVH    -> (row as Row.Entry).let { holder.bind(it.account, it.display) }
        }
    }

    /**
     * Masks through the account history adapter's helper. It is applied to balances and blocked
     * amounts.
     */
    private fun amount(text: String) = if (hideAmounts) AccountHistoryAdapter.maskAmount(text) else text

    inner class HeaderVH(private val b: ItemProfileHeaderBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(name: String, bank: String) {
            b.tvProfileName.text = name
            // Any bank other than the three listed falls back to the mfaisa name.
            b.tvProfileType.setText(when (bank) {
                "MIB"     -> R.string.mib_name
                "BML"     -> R.string.bml_name
                "FAHIPAY" -> R.string.fahipay_name
                else      -> R.string.mfaisa_name
            })
        }
    }

    inner class AccountVH(private val b: ItemAccountBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(account: BankAccount, d: AccountListDisplay) {
            b.tvAccountName.text = d.name
            b.tvAccountNumber.text = d.number
            b.tvAccountType.text = d.typeLabel
            b.tvBalance.text = amount(d.balance)
            // The blocked line is hidden when there is no blocked balance. Its text is set only
            // when one exists.
            b.tvBlocked.visibility = if (d.blockedBalance != null) View.VISIBLE else View.GONE
            d.blockedBalance?.let {
                b.tvBlocked.text = "${b.root.context.getString(R.string.label_blocked)} ${amount(it)}"
            }
            bindAvatar(account)
            // Listeners are replaced on every bind, so a recycled row calls back with its current
            // account.
            b.root.setOnClickListener { onClick(account) }
            b.btnTransfer.setOnClickListener { onTransferClick?.invoke(account) }
        }

        /**
         * The bank logo shows until the profile picture arrives. The loaders answer later, when
         * this recycled row may show another account, so the tag decides whether it still applies.
         */
        private fun bindAvatar(account: BankAccount) {
            // Uses the same login|profile form that buildRows groups by.
            val key = "${account.loginTag}|${account.profileId}"
            b.ivBankLogo.tag = key
            // The logo is reset on every bind, replacing any picture left from the row's previous
            // account. Banks other than the three listed get the ooredoo logo.
            b.ivBankLogo.setImageResource(when (account.bank) {
                "MIB"     -> R.drawable.mib_logo
                "BML"     -> R.drawable.bml_logo_vector
                "FAHIPAY" -> R.drawable.fahipay_logo
                else      -> R.drawable.ooredoo_logo
            })
            // The callback writes the bitmap only if the view's tag still equals this key.
            val onLoaded: (Bitmap) -> Unit = { bmp -> if (b.ivBankLogo.tag == key) b.ivBankLogo.setImageBitmap(bmp) }
            val hash = account.profileImageHash
            // MIB profiles carry an image hash fetched from the bank; BML and FahiPay pictures are
            // kept on the device.
            if (hash != null) profileImageFetcher(hash, onLoaded)
            else profileImageLoader(account.loginTag, account.profileId, onLoaded)
        }
    }

    inner class CardVH(private val b: ItemCardBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(account: BankAccount, d: AccountListDisplay) {
            b.ivCardBrand.setImageResource(d.cardBrandIcon)
            b.tvCardName.text = d.name
            b.tvCardNumber.text = d.number
            b.tvCardProduct.text = d.typeLabel
            b.tvCardStatus.text = d.statusLabel
            // The status text is shown only when the display has a status label.
            b.tvCardStatus.visibility = if (d.statusLabel != null) View.VISIBLE else View.GONE
            b.tvCardBalance.text = amount(d.balance)
            b.root.setOnClickListener { onClick(account) }
            // Like account rows, card rows route the transfer button to the shared listener.
            b.btnTransfer.setOnClickListener { onTransferClick?.invoke(account) }
        }
    }
}
