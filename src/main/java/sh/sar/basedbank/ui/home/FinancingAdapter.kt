/*
 * Shows MIB finance deals and BML loans as two kinds of row in one RecyclerView list, each row
 * expandable to show more detail. Both kinds are kept in one list of sealed Item values.
 * getItemViewType maps each item to a view type, onCreateViewHolder inflates the matching binding,
 * and onBindViewHolder hands the item and its expanded flag to that holder's bind. Both holders
 * read the shared hideAmounts flag when they bind. Expansion is tracked by adapter position in
 * expandedPositions, which is emptied whenever the list is replaced.
 */
package sh.sar.basedbank.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlLoanDetail
import sh.sar.basedbank.api.mib.MibFinanceDeal
import sh.sar.basedbank.api.mib.MibFinancingClient
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.ItemBmlLoanBinding
import sh.sar.basedbank.databinding.ItemFinanceDealBinding

class FinancingAdapter(mibDeals: List<MibFinanceDeal>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_MIB = 0
        private const val TYPE_BML = 1
    }

    /**
     * When true, every amount is shown as the currency plus dots and progress bars are set to 0,
     * so the paid ratio is hidden too.
     */
    private var hideAmounts = false

    fun setHideAmounts(hide: Boolean) {
        // Returns early when the flag is unchanged, which avoids a full redraw.
        if (hideAmounts == hide) return; hideAmounts = hide; notifyDataSetChanged()
    }

    private sealed class Item {
        data class Mib(val deal: MibFinanceDeal) : Item()
        data class Bml(val account: BankAccount, val detail: BmlLoanDetail?) : Item()
    }

    /**
     * Holds only MIB deals until update or updateBmlLoans adds BML loans.
     */
    private var items: List<Item> = mibDeals.map { Item.Mib(it) }
    /**
     * Stores positions, not items, so the update functions clear it; otherwise an old position
     * would expand whatever item now sits there.
     */
    private val expandedPositions = mutableSetOf<Int>()

    /**
     * Always uses two decimals with US grouping, so 1234.5 becomes "1,234.50".
     */
    private val amountFmt = NumberFormat.getNumberInstance(Locale.US).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 2
    }
    /**
     * Parses MIB timestamps that have a space between date and time.
     */
    private val mibDateFmt  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Parses BML ISO-8601 timestamps with an offset such as "+05:00".
     */
    private val isoDateFmt  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    /**
     * Shared by both holders to print the day, short month name and year.
     */
    private val outputDateFmt = SimpleDateFormat("d MMM yyyy", Locale.US)

    /**
     * mibFirst sets which group comes first. Neither input list is filtered, so duplicates are
     * kept.
     */
    fun update(mibDeals: List<MibFinanceDeal>, bmlLoans: List<Pair<BankAccount, BmlLoanDetail?>>, mibFirst: Boolean = true) {
        expandedPositions.clear()
        val mib = mibDeals.map { Item.Mib(it) }
        val bml = bmlLoans.map { (a, d) -> Item.Bml(a, d) }
        items = if (mibFirst) mib + bml else bml + mib
        notifyDataSetChanged()
    }

    /**
     * Keeps the current BML items but puts the new deals first, even if the list was last built
     * with BML first.
     */
    fun updateDeals(newDeals: List<MibFinanceDeal>) {
        expandedPositions.clear()
        val bmlItems = items.filterIsInstance<Item.Bml>()
        items = newDeals.map { Item.Mib(it) } + bmlItems
        notifyDataSetChanged()
    }

    /**
     * Keeps the current MIB items and always puts the loans after them.
     */
    fun updateBmlLoans(loans: List<Pair<BankAccount, BmlLoanDetail?>>) {
        expandedPositions.clear()
        val mibItems = items.filterIsInstance<Item.Mib>()
        items = mibItems + loans.map { (a, d) -> Item.Bml(a, d) }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = when (items[position]) {
        is Item.Mib -> TYPE_MIB
        is Item.Bml -> TYPE_BML
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_BML -> BmlViewHolder(ItemBmlLoanBinding.inflate(inf, parent, false))
            else     -> MibViewHolder(ItemFinanceDealBinding.inflate(inf, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row is expanded only if this position was tapped since the last list replacement.
        val isExpanded = position in expandedPositions
        when (val item = items[position]) {
            is Item.Mib -> (holder as MibViewHolder).bind(item.deal, isExpanded)
            is Item.Bml -> (holder as BmlViewHolder).bind(item.account, item.detail, isExpanded)
        }
        // Reads bindingAdapterPosition when the click happens, so the toggle uses the row's
        // current position rather than the one it was bound at.
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos in expandedPositions) expandedPositions.remove(pos)
            else expandedPositions.add(pos)
            notifyItemChanged(pos)
        }
    }

    override fun getItemCount() = items.size

    // ── MIB viewholder ───────────────────────────────────────────────────────

    inner class MibViewHolder(
        val binding: ItemFinanceDealBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(deal: MibFinanceDeal, expanded: Boolean) {
            val ctx = binding.root.context
            val cur = deal.currency
            val hide = hideAmounts

            binding.tvProductName.text = deal.productDesc
            binding.tvDealNo.text = ctx.getString(R.string.financing_deal_no_fmt, deal.dealNo)
            binding.tvStatus.text = deal.statusDesc

            binding.tvTotal.text   = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(deal.dealAmount)}"
            binding.tvPaid.text    = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(deal.paidAmount)}"
            binding.tvUnpaid.text  = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(deal.outstandingAmount)}"

            // The check skips the division when the deal amount is zero. For example, 2,500 paid
            // of 10,000 gives 25.
            val progress = if (deal.dealAmount > 0)
                ((deal.paidAmount / deal.dealAmount) * 100).toInt().coerceIn(0, 100)
            else 0
            binding.progressBar.progress = if (hide) 0 else progress

            binding.tvCompletion.text = mibCompletionText(deal, ctx)

            // Detail fields are filled only when expanded, and collapsed rows hide the whole
            // group.
            val vis = if (expanded) View.VISIBLE else View.GONE
            binding.dividerDetails.visibility = vis
            binding.detailsGroup.visibility = vis

            if (expanded) {
                binding.tvDealDate.text       = formatMibDate(deal.dealDate)
                binding.tvInstallment.text    = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(deal.installmentAmount)}"
                binding.tvNumInstallments.text = "${deal.noOfInstallments}"
                binding.tvLastPaidDate.text   = formatMibDate(deal.lastPaidDate)
                binding.tvLastPayAmount.text  = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(deal.lastPayAmount)}"

                // The overdue row appears only for a positive overdue amount. It is hidden
                // otherwise, so a recycled row can't keep an old value.
                if (deal.overdueAmount > 0) {
                    binding.rowOverdue.visibility = View.VISIBLE
                    binding.tvOverdue.text = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(deal.overdueAmount)}"
                } else {
                    binding.rowOverdue.visibility = View.GONE
                }
            }
        }

        /**
         * A deal with nothing outstanding counts as done. Otherwise the month count from
         * MibFinancingClient.remainingMonths is added to the current month and shown as a month
         * and year in the device locale.
         */
        private fun mibCompletionText(deal: MibFinanceDeal, ctx: android.content.Context): String {
            if (deal.outstandingAmount <= 0.0) return ctx.getString(R.string.financing_completion_done)
            val remaining = MibFinancingClient.remainingMonths(deal)
            return if (remaining <= 0) ctx.getString(R.string.financing_completion_done)
            else {
                val cal = Calendar.getInstance().apply { add(Calendar.MONTH, remaining) }
                ctx.getString(R.string.financing_completion_fmt,
                    SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.time))
            }
        }

        /**
         * If parsing fails, the first ten characters of the raw text are shown, which is the date
         * part of a MIB timestamp.
         */
        private fun formatMibDate(raw: String): String = try {
            outputDateFmt.format(mibDateFmt.parse(raw)!!)
        } catch (_: Exception) { raw.take(10) }
    }

    // ── BML viewholder ────────────────────────────────────────────────────────

    inner class BmlViewHolder(
        val binding: ItemBmlLoanBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(account: BankAccount, detail: BmlLoanDetail?, expanded: Boolean) {
            val ctx = binding.root.context
            val cur = account.currencyName
            val hide = hideAmounts

            // Trims, lowercases and capitalises each word, so "PERSONAL LOAN " becomes "Personal
            // Loan".
            binding.tvLoanProduct.text = account.accountTypeName.trim().lowercase()
                .split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }
            binding.tvLoanAccount.text = account.accountNumber
            // A missing or blank loan status falls back to the account status.
            binding.tvLoanStatus.text  = detail?.loanStatus?.ifBlank { null } ?: account.statusDesc

            // Without a loan detail the loan amount is 0, so repaid and progress are 0 as well.
            val loanAmt = detail?.loanAmount ?: 0.0
            // The outstanding sign is dropped with abs. Without a detail, the account's available
            // balance is used instead, or 0 if it isn't a number.
            val outstanding = detail?.outstandingAmt?.let { Math.abs(it) }
                ?: (account.availableBalance.toDoubleOrNull() ?: 0.0)
            // Clamped at 0 so a balance larger than the loan can't give a negative repaid amount.
            // For example, a 10,000 loan with 7,500 outstanding gives 2,500 repaid and 25 percent
            // progress.
            val repaid = (loanAmt - outstanding).coerceAtLeast(0.0)

            binding.tvLoanTotal.text       = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(loanAmt)}"
            binding.tvLoanPaid.text        = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(repaid)}"
            binding.tvLoanOutstanding.text = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(outstanding)}"

            val progress = if (loanAmt > 0) ((repaid / loanAmt) * 100).toInt().coerceIn(0, 100) else 0
            binding.loanProgressBar.progress = if (hide) 0 else progress

            binding.tvLoanCompletion.text = bmlCompletionText(detail, ctx)

            // BML details need the loan detail, so an expanded row without it keeps them hidden
            // rather than showing another loan's values left in a recycled row.
            val vis = if (expanded && detail != null) View.VISIBLE else View.GONE
            binding.loanDividerDetails.visibility = vis
            binding.loanDetailsGroup.visibility = vis

            if (expanded && detail != null) {
                binding.tvLoanRepayment.text  = if (hide) "$cur ••••••" else "$cur ${amountFmt.format(detail.repayAmount)}"
                // How the rate looks comes from the loan_rate_fmt resource.
                binding.tvLoanIntRate.text    = ctx.getString(R.string.loan_rate_fmt, detail.intRate)
                binding.tvLoanStartDate.text  = formatIsoDate(detail.startDate)
                binding.tvLoanEndDate.text    = formatIsoDate(detail.endDate)
                if (detail.overdueAmount > 0) {
                    binding.loanRowOverdue.visibility = View.VISIBLE
                    // The number of overdue repayments is added in brackets after the amount.
                    binding.tvLoanOverdue.text = if (hide) "$cur ••••••"
                        else "$cur ${amountFmt.format(detail.overdueAmount)} (${detail.noOfRepayOverdue})"
                } else {
                    binding.loanRowOverdue.visibility = View.GONE
                }
            }
        }

        /**
         * Returns an empty string without a detail. A zero repayment means done, which also avoids
         * dividing by zero. Otherwise months left are rounded up, so 7,500 outstanding at 1,000 a
         * month gives 8 months from now.
         */
        private fun bmlCompletionText(detail: BmlLoanDetail?, ctx: android.content.Context): String {
            if (detail == null) return ""
            val outstanding = Math.abs(detail.outstandingAmt)
            if (outstanding <= 0.0 || detail.repayAmount <= 0.0)
                return ctx.getString(R.string.financing_completion_done)
            val remaining = Math.ceil(outstanding / detail.repayAmount).toInt()
            return if (remaining <= 0) ctx.getString(R.string.financing_completion_done)
            else {
                val cal = Calendar.getInstance().apply { add(Calendar.MONTH, remaining) }
                ctx.getString(R.string.financing_completion_fmt,
                    SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.time))
            }
        }

        /**
         * If parsing fails, the first ten characters are shown, which is the yyyy-MM-dd part of an
         * ISO timestamp.
         */
        private fun formatIsoDate(raw: String): String = try {
            outputDateFmt.format(isoDateFmt.parse(raw)!!)
        } catch (_: Exception) { raw.take(10) }
    }
}
