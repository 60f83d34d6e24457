/*
 * Renders the home dashboard from the activity-scoped HomeViewModel. Observers on accounts,
 * financing, BML loan details, BML limits and the hide-amounts flag call the update functions that
 * depend on that data. The hide-amounts observer re-runs all of them from the cached LiveData
 * values, so masking applies everywhere at once. Card carousel buttons start a QR scan through
 * qrLauncher after saving the card number in pendingQrCardNumber, and the result callback reads
 * that field to route to a transfer. onResume sets the toolbar logo and title for the current nav
 * mode and onPause removes the logo; the binding is only valid between onCreateView and
 * onDestroyView.
 */
package sh.sar.basedbank.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import sh.sar.basedbank.R
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentDashboardBinding
import sh.sar.basedbank.databinding.ItemForeignLimitBinding
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.NfcPaymentUtil
import sh.sar.basedbank.util.PaymvQrParser
import sh.sar.basedbank.util.bmlapi.BmlCardParser

class DashboardFragment : Fragment() {

    private var _binding: FragmentDashboardBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so click handlers and observers
     * must only run while the view exists.
     */
    private val binding get() = _binding!!
    /**
     * activityViewModels gives the same HomeViewModel instance the host activity and its other
     * fragments use, so data loaded elsewhere shows up here without a fetch.
     */
    private val viewModel: HomeViewModel by activityViewModels()
    /**
     * Holds the BML card account number from the moment the scanner is launched until its result
     * arrives, because the result callback gets no card context of its own.
     */
    private var pendingQrCardNumber: String? = null

    /**
     * Registered as a property initializer so registration happens during fragment construction,
     * which the Activity Result API requires before the fragment reaches STARTED.
     */
    private val qrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A cancelled scan or a result without the qr_content extra ends here with no message.
        val qrContent = result.data?.getStringExtra("qr_content") ?: return@registerForActivityResult
        val cardNumber = pendingQrCardNumber
        // Cleared before parsing so a successful result consumes the card number once, whichever
        // branch follows.
        pendingQrCardNumber = null
        // BML pay targets are tried first; only when this returns null does the generic parser
        // run.
        val target = PaymvQrParser.bmlQrPayTarget(qrContent)
        if (target != null) {
            (requireActivity() as HomeActivity).navigateTo(
                R.id.nav_transfer,
                TransferFragment.newInstanceFromBmlQr(target, cardNumber)
            )
            return@registerForActivityResult
        }
        // The generic path needs an account number. It shows the unsupported notice, then still
        // opens a prefilled transfer that uses the stored default account as the source and the
        // account number as the display name when no merchant name is present.
        val qrData = PaymvQrParser.parse(qrContent)
        if (qrData?.accountNumber != null) {
            Toast.makeText(requireContext(), R.string.card_qr_paymv_unsupported, Toast.LENGTH_SHORT).show()
            val defaultAccount = CredentialStore(requireContext()).getDefaultAccountNumber()
            (requireActivity() as HomeActivity).navigateTo(
                R.id.nav_transfer,
                TransferFragment.newInstanceFromQr(
                    qrData.accountNumber,
                    qrData.merchantName ?: qrData.accountNumber,
                    qrData.amount,
                    qrData.purpose,
                    defaultAccount
                )
            )
        } else {
            // Reached when neither parser yields something usable, e.g. parse returns null or a
            // payload without an account number.
            Toast.makeText(requireContext(), R.string.transfer_qr_invalid, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // accounts has a second observer at the carousel setup; both run on every change, one for
        // totals and one for cards.
        viewModel.accounts.observe(viewLifecycleOwner) {
            updateBalances(it)
            updateAttentionRow()
        }
        viewModel.financing.observe(viewLifecycleOwner) {
            updatePendingFinances()
            updateAttentionRow()
        }
        viewModel.bmlLoanDetails.observe(viewLifecycleOwner) {
            updatePendingFinances()
            updateAttentionRow()
        }
        viewModel.bmlLimits.observe(viewLifecycleOwner) {
            updateForeignLimits(it)
        }
        // Re-renders every amount-bearing section from current LiveData values so toggling the
        // mask takes effect without new data.
        viewModel.hideAmounts.observe(viewLifecycleOwner) {
            updateBalances(viewModel.accounts.value ?: emptyList())
            updatePendingFinances()
            updateForeignLimits(viewModel.bmlLimits.value ?: emptyList())
            updateAttentionRow()
        }

        // The refresh is delegated to the activity and the spinner is stopped immediately, so it
        // does not track when the reload finishes.
        binding.swipeRefresh.setOnRefreshListener {
            (activity as? HomeActivity)?.triggerRefresh()
            binding.swipeRefresh.isRefreshing = false
        }

        // Both the pending-finances card and the overdue card open the same financing screen with
        // its nav item selected.
        binding.cardPendingFinances.setOnClickListener {
            (activity as? HomeActivity)?.showWithBackStackAndNav(
                FinancingFragment(), R.id.nav_finances
            )
        }

        binding.cardOverdue.setOnClickListener {
            (activity as? HomeActivity)?.showWithBackStackAndNav(
                FinancingFragment(), R.id.nav_finances
            )
        }

        // Card carousel
        val adapter = DashboardCardAdapter()
        binding.rvCards.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.rvCards.adapter = adapter
        // Snaps the horizontal list so one card settles in place after a fling.
        LinearSnapHelper().attachToRecyclerView(binding.rvCards)

        // Reads both LiveData values directly, so either observer can rebuild the full list. MIB
        // cards are kept when active and their masked number is not hidden. BML accounts are kept
        // when they have a card profile type, status "Active" in any case, and an account number
        // that is not hidden. One hidden set is checked against both key kinds.
        val updateCards = {
            val store = sh.sar.basedbank.util.CredentialStore(requireContext())
            val hidden = store.getHiddenDashboardCardNumbers()
            val mibCards = (viewModel.mibCards.value ?: emptyList())
                .filter { CardsFragment.isMibCardActive(it.cardStatus) && it.maskedCardNumber !in hidden }
                .map { CardItem.Mib(it) }
            val bmlCards = (viewModel.accounts.value ?: emptyList())
                .filter {
                    (it.profileType == "BML_PREPAID" || it.profileType == "BML_CREDIT" || it.profileType == "BML_DEBIT")
                    && it.statusDesc.equals("Active", ignoreCase = true)
                    && it.accountNumber !in hidden
                }
                .map { CardItem.Bml(it) }
            val rank = store.loginRank()
            val cards = (bmlCards + mibCards).sortedBy { rank(it.loginTag) }
            val defaultAcct = store.getDefaultCardAccountNumber()
            val ordered = if (defaultAcct != null) {
                // Only BML cards can be promoted as default. With cards [A, B, C] and default B,
                // the result is [B, A, C].
                val def = cards.filterIsInstance<CardItem.Bml>().firstOrNull { it.account.accountNumber == defaultAcct }
                if (def != null) {
                    // Identity comparison removes exactly the promoted instance, even if another
                    // item compares equal.
                    listOf(def) + cards.filter { it !== def }
                } else cards
            } else cards
            adapter.update(ordered)
            binding.sectionCards.visibility = if (ordered.isNotEmpty()) View.VISIBLE else View.GONE
        }
        // The accounts observer below also rebuilds the carousel because BML cards come from
        // accounts, not from mibCards.
        viewModel.mibCards.observe(viewLifecycleOwner) { updateCards() }
        viewModel.accounts.observe(viewLifecycleOwner) { updateCards() }

        // Inset-aware padding for the button bar
        val barPadding = (16 * resources.displayMetrics.density).toInt()
        // In bottom nav mode the system bar inset is not added, leaving only the base padding. The
        // insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.buttonBar) { v, insets ->
            val prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
            val isBottom = NavCustomization.getNavMode(prefs) == "bottom"
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val navBottom = if (isBottom) 0 else bars.bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, barPadding + navBottom)
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        val prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
        if (NavCustomization.getNavMode(prefs) == "bottom") {
            requireActivity().title = getString(R.string.app_name)
            // The bitmap is wider than the icon by paddingPx and the icon is drawn at the left. At
            // density 2.0 a 56px icon sits in a 72x56 bitmap with 16px of transparent space on its
            // right, before the title.
            val sizePx = (28 * resources.displayMetrics.density).toInt()
            val paddingPx = (8 * resources.displayMetrics.density).toInt()
            val icon = requireContext().packageManager.getApplicationIcon(requireContext().packageName)
            val bitmap = android.graphics.Bitmap.createBitmap(sizePx + paddingPx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)
            icon.setBounds(0, 0, sizePx, sizePx)
            icon.draw(canvas)
            // Set on the activity's shared toolbar, which is why onPause must clear it.
            requireActivity().findViewById<MaterialToolbar>(R.id.toolbar).logo = BitmapDrawable(resources, bitmap)
        } else {
            requireActivity().title = getString(R.string.nav_dashboard)
        }
        // Runs on every resume so nav mode or quick-action changes made on other screens apply on
        // return.
        refreshQuickActions()
    }

    override fun onPause() {
        super.onPause()
        // Clear logo when leaving
        requireActivity().findViewById<MaterialToolbar>(R.id.toolbar).logo = null
    }

    private fun refreshQuickActions() {
        val prefs = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // Hide button bar when bottom navigation is used
        if (NavCustomization.getNavMode(prefs) == "bottom") {
            binding.buttonBar.visibility = View.GONE
            return
        }
        binding.buttonBar.visibility = View.VISIBLE
        // Indexed at 0 and 1 below, so the returned list must have at least two entries.
        val quickIds = NavCustomization.getQuickActions(prefs)
        val buttons = listOf(binding.btnQuickAction1, binding.btnQuickAction2)
        buttons.forEachIndexed { i, btn ->
            val item = NavCustomization.ALL_SWAPPABLE.firstOrNull { it.id == quickIds[i] }
            // An id not found in ALL_SWAPPABLE leaves the button's layout text and icon, but the
            // click still navigates with that id.
            if (item != null) {
                btn.setText(item.titleRes)
                btn.icon = ContextCompat.getDrawable(requireContext(), item.iconRes)
            }
            btn.setOnClickListener {
                (requireActivity() as HomeActivity).navigateTo(quickIds[i])
            }
        }
    }

    /**
     * BML_LOAN accounts are left out of both groups; BML_PREPAID and BML_DEBIT count toward the
     * regular totals. Balances drop commas before parsing and unparseable values count as 0, so
     * "1,234.50" becomes 1234.5 and shows as "MVR 1,234.50".
     */
    private fun updateBalances(accounts: List<BankAccount>) {
        val hidden = viewModel.hideAmounts.value == true
        val regularAccounts = accounts.filter { it.profileType != "BML_CREDIT" && it.profileType != "BML_LOAN" }
        val creditAccounts = accounts.filter { it.profileType == "BML_CREDIT" }

        // While masked, each credit currency card is shown if any credit account uses that
        // currency. Unmasked, it is shown only when that currency's sum is above zero.
        if (hidden) {
            binding.tvMvrBalance.text = "MVR ••••••"
            binding.tvUsdBalance.text = "USD ••••••"
            if (creditAccounts.isNotEmpty()) {
                binding.rowCreditCards.visibility = View.VISIBLE
                val hasMvr = creditAccounts.any { it.currencyName.equals("MVR", ignoreCase = true) }
                val hasUsd = creditAccounts.any { it.currencyName.equals("USD", ignoreCase = true) }
                binding.cardMvrCredit.visibility = if (hasMvr) View.VISIBLE else View.GONE
                binding.cardUsdCredit.visibility = if (hasUsd) View.VISIBLE else View.GONE
                binding.tvMvrCredit.text = "MVR ••••••"
                binding.tvUsdCredit.text = "USD ••••••"
            } else {
                binding.rowCreditCards.visibility = View.GONE
            }
            return
        }

        val mvrTotal = regularAccounts
            .filter { it.currencyName.equals("MVR", ignoreCase = true) }
            .sumOf { it.availableBalance.replace(",", "").toDoubleOrNull() ?: 0.0 }
        val usdTotal = regularAccounts
            .filter { it.currencyName.equals("USD", ignoreCase = true) }
            .sumOf { it.availableBalance.replace(",", "").toDoubleOrNull() ?: 0.0 }

        // Uses the default locale, so the grouping and decimal separators follow the device
        // settings.
        binding.tvMvrBalance.text = String.format("MVR %,.2f", mvrTotal)
        binding.tvUsdBalance.text = String.format("USD %,.2f", usdTotal)

        val creditMvr = creditAccounts
            .filter { it.currencyName.equals("MVR", ignoreCase = true) }
            .sumOf { it.availableBalance.replace(",", "").toDoubleOrNull() ?: 0.0 }
        val creditUsd = creditAccounts
            .filter { it.currencyName.equals("USD", ignoreCase = true) }
            .sumOf { it.availableBalance.replace(",", "").toDoubleOrNull() ?: 0.0 }

        if (creditAccounts.isNotEmpty()) {
            binding.rowCreditCards.visibility = View.VISIBLE
            // A currency whose credit total is zero or negative is hidden even though the credit
            // row is visible.
            binding.cardMvrCredit.visibility = if (creditMvr > 0) View.VISIBLE else View.GONE
            binding.cardUsdCredit.visibility = if (creditUsd > 0) View.VISIBLE else View.GONE
            binding.tvMvrCredit.text = String.format("MVR %,.2f", creditMvr)
            binding.tvUsdCredit.text = String.format("USD %,.2f", creditUsd)
        } else {
            binding.rowCreditCards.visibility = View.GONE
        }
    }

    /**
     * Keys are flattened positions across all entries, not limit identities. With entries of 2 and
     * 3 limits, the second entry's first limit is index 2. If the list changes shape, expansion
     * follows the position.
     */
    private val expandedLimits = mutableSetOf<Int>()

    /**
     * Rebuilds every limit view from scratch each call. A click toggles its index and re-runs this
     * with the same captured entries.
     */
    private fun updateForeignLimits(entries: List<HomeViewModel.BmlLimitsData>) {
        val hidden = viewModel.hideAmounts.value == true
        binding.containerForeignLimits.removeAllViews()
        var globalIndex = 0
        for (entry in entries) {
            for (fl in entry.limits) {
                val item = ItemForeignLimitBinding.inflate(layoutInflater, binding.containerForeignLimits, false)
                bindLimitCard(item, entry.userName, fl, hidden, expandedLimits.contains(globalIndex))
                val idx = globalIndex
                item.root.setOnClickListener {
                    if (expandedLimits.contains(idx)) expandedLimits.remove(idx) else expandedLimits.add(idx)
                    // Re-renders from the entries list captured by this call, not the latest
                    // LiveData value.
                    updateForeignLimits(entries)
                }
                binding.containerForeignLimits.addView(item.root)
                globalIndex++
            }
        }
    }

    private fun bindLimitCard(item: ItemForeignLimitBinding, userName: String, fl: sh.sar.basedbank.api.bml.BmlForeignLimit, hidden: Boolean, detailsExpanded: Boolean) {
        // A blank user name falls back to the label "BML".
        item.tvLimitUserName.text = userName.ifBlank { "BML" }
        item.tvLimitType.text = fl.type

        item.tvLimitEcom.text = if (hidden) "USD ••••••" else String.format("USD %,.2f / %,.0f", fl.ecomRemaining, fl.ecomLimit)
        // Percent remaining, clamped to 0..100. With 250 remaining of 1000 the bar shows 25. A
        // limit of zero or less, or masked amounts, give 0, so no division by zero takes place.
        item.progressEcom.progress = if (!hidden && fl.ecomLimit > 0) ((fl.ecomRemaining / fl.ecomLimit) * 100).toInt().coerceIn(0, 100) else 0

        item.tvLimitGeneral.text = if (hidden) "USD ••••••" else String.format("USD %,.2f / %,.0f", fl.generalRemaining, fl.generalCap)
        item.progressGeneral.progress = if (!hidden && fl.generalCap > 0) ((fl.generalRemaining / fl.generalCap) * 100).toInt().coerceIn(0, 100) else 0

        val vis = if (detailsExpanded) View.VISIBLE else View.GONE
        item.dividerLimitDetails.visibility = vis
        item.detailsGroup.visibility = vis

        if (detailsExpanded) {
            // Views are inflated fresh on each render, so the suffix is appended once to the
            // layout's label rather than piling up.
            if (!fl.isAtmEnabled) item.tvAtmLabel.append(" (Disabled)")
            item.tvLimitAtm.text = if (hidden) "USD ••••••" else String.format("USD %,.2f / %,.0f", fl.atmRemaining, fl.atmLimit)
            item.progressAtm.progress = if (!hidden && fl.atmLimit > 0) ((fl.atmRemaining / fl.atmLimit) * 100).toInt().coerceIn(0, 100) else 0

            if (!fl.isPosEnabled) item.tvPosLabel.append(" (Disabled)")
            item.tvLimitPos.text = if (hidden) "USD ••••••" else String.format("USD %,.2f / %,.0f", fl.posRemaining, fl.posLimit)
            item.progressPos.progress = if (!hidden && fl.posLimit > 0) ((fl.posRemaining / fl.posLimit) * 100).toInt().coerceIn(0, 100) else 0

            // The medical bar uses totalLimit as its denominator, unlike the other rows, which
            // each use their own limit.
            item.tvLimitMedical.text = if (hidden) "USD ••••••" else String.format("USD %,.2f / %,.0f", fl.medicalRemaining, fl.totalLimit)
            item.progressMedical.progress = if (!hidden && fl.totalLimit > 0) ((fl.medicalRemaining / fl.totalLimit) * 100).toInt().coerceIn(0, 100) else 0
        }
    }

    private fun updateAttentionRow() {
        val hidden = viewModel.hideAmounts.value ?: false

        // Blocked funds — excluding card and loan accounts
        val blockedByCurrency = (viewModel.accounts.value ?: emptyList())
            .filter { it.profileType != "BML_CREDIT" && it.profileType != "BML_PREPAID" && it.profileType != "BML_DEBIT" && it.profileType != "BML_LOAN" }
            .mapNotNull { account ->
                val blocked = account.blockedAmount.replace(",", "").toDoubleOrNull() ?: 0.0
                if (blocked > 0) account.currencyName.uppercase() to blocked else null
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, v) -> v.sum() }

        val blockedMvr = blockedByCurrency["MVR"] ?: 0.0
        val blockedUsd = blockedByCurrency["USD"] ?: 0.0
        // Includes every currency. With MVR 100 and EUR 50 blocked, the row is shown with only the
        // MVR card, and with only EUR blocked the row shows with both cards hidden.
        val totalBlocked = blockedByCurrency.values.sum()

        if (blockedMvr > 0) {
            binding.tvBlockedMvr.text = if (hidden) "MVR ••••••" else String.format("MVR %,.2f", blockedMvr)
            binding.cardBlockedMvr.visibility = View.VISIBLE
        } else binding.cardBlockedMvr.visibility = View.GONE

        if (blockedUsd > 0) {
            binding.tvBlockedUsd.text = if (hidden) "USD ••••••" else String.format("USD %,.2f", blockedUsd)
            binding.cardBlockedUsd.visibility = View.VISIBLE
        } else binding.cardBlockedUsd.visibility = View.GONE

        binding.rowBlocked.visibility = if (totalBlocked > 0) View.VISIBLE else View.GONE

        // Overdue — includes both MIB and BML loan installments
        val mibOverdue = (viewModel.financing.value ?: emptyList()).sumOf { it.overdueAmount }
        // bmlLoanDetails is a map, so only its values are summed. MIB and BML overdue amounts are
        // added into one figure labelled MVR.
        val bmlOverdue = (viewModel.bmlLoanDetails.value ?: emptyMap()).values.sumOf { it.overdueAmount }
        val overdueTotal = mibOverdue + bmlOverdue
        if (overdueTotal > 0) {
            binding.tvOverdueTotal.text = if (hidden) "MVR ••••••" else String.format("MVR %,.2f", overdueTotal)
            binding.cardOverdue.visibility = View.VISIBLE
        } else binding.cardOverdue.visibility = View.GONE

        // Depends only on overdue amounts; blocked funds set their own row's visibility above.
        binding.rowAttention.visibility = if (overdueTotal > 0) View.VISIBLE else View.GONE
    }

    private fun updatePendingFinances() {
        val hidden = viewModel.hideAmounts.value ?: false
        val mibOutstanding = (viewModel.financing.value ?: emptyList()).sumOf { it.outstandingAmount }
        // BML outstanding amounts go through abs, so a stored -5000 adds 5000 to the total.
        val bmlOutstanding = (viewModel.bmlLoanDetails.value ?: emptyMap()).values.sumOf { Math.abs(it.outstandingAmt) }
        val total = mibOutstanding + bmlOutstanding
        binding.tvPendingFinances.text = if (hidden) "MVR ••••••" else String.format("MVR %,.2f", total)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view hierarchy reference so the fragment does not keep a destroyed view alive,
        // e.g. while it sits on the back stack.
        _binding = null
    }

    /**
     * An inner class so the holders can use requireContext, qrLauncher and pendingQrCardNumber
     * from the fragment.
     */
    private inner class DashboardCardAdapter : RecyclerView.Adapter<DashboardCardAdapter.VH>() {
        private var cards: List<CardItem> = emptyList()

        fun update(newCards: List<CardItem>) {
            cards = newCards
            // Rebinds every visible holder on each update, because the list is replaced wholesale.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_card_dashboard, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(cards[position])
        }

        override fun getItemCount() = cards.size

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            private val ivCardImage: android.widget.ImageView = view.findViewById(R.id.ivCardImage)
            private val tvCardOwner: TextView = view.findViewById(R.id.tvCardOwner)
            private val tvCardNumber: TextView = view.findViewById(R.id.tvCardNumber)
            private val tvCardStatus: TextView = view.findViewById(R.id.tvCardStatus)
            private val btnPayQr: View = view.findViewById(R.id.btnPayQr)
            private val btnPayNfc: View = view.findViewById(R.id.btnPayNfc)

            fun bind(item: CardItem) {
                // Captured for the click listeners below, which only need to know whether to
                // refuse MIB cards.
                val isMib = item is CardItem.Mib
                when (item) {
                    is CardItem.Mib -> {
                        tvCardOwner.text = item.card.cardHolderName
                        tvCardNumber.text = CardsFragment.formatMasked(item.card.maskedCardNumber)
                        val imgAsset = CardsFragment.cardImageAsset(item.card)
                        if (imgAsset != null) CardsFragment.loadCardImage(ivCardImage, imgAsset)
                        else ivCardImage.setImageDrawable(null)
                        CardsFragment.bindCardStatus(tvCardStatus, CardsFragment.mibCardStatusLabel(item.card.cardStatus))
                    }
                    is CardItem.Bml -> {
                        tvCardOwner.text = item.account.accountBriefName
                        tvCardNumber.text = CardsFragment.formatMasked(item.account.accountNumber)
                        // BML cards always get an image from the parser and no status label.
                        CardsFragment.loadCardImage(ivCardImage, BmlCardParser.cardImageAsset(item.account))
                        CardsFragment.bindCardStatus(tvCardStatus, null)
                    }
                }
                btnPayQr.setOnClickListener {
                    if (isMib) {
                        Toast.makeText(requireContext(), R.string.mib_qr_nfc_not_supported, Toast.LENGTH_SHORT).show()
                    } else {
                        // Must be set before launch, since the result callback reads it to choose
                        // the source card for the transfer.
                        pendingQrCardNumber = (item as CardItem.Bml).account.accountNumber
                        qrLauncher.launch(Intent(requireContext(), QrScannerActivity::class.java))
                    }
                }
                // Checked on each bind; without an adapter the button is disabled, but MIB cards
                // still get the unsupported toast if it is enabled.
                val hasNfc = NfcAdapter.getDefaultAdapter(requireContext()) != null
                btnPayNfc.isEnabled = hasNfc
                btnPayNfc.setOnClickListener {
                    if (isMib) {
                        Toast.makeText(requireContext(), R.string.mib_qr_nfc_not_supported, Toast.LENGTH_SHORT).show()
                    } else {
                        // Navigation to the pay-with-card screen in auto-tap mode is passed as the
                        // callback to NfcPaymentUtil.checkAndProceed.
                        NfcPaymentUtil.checkAndProceed(requireContext()) {
                            val bmlItem = item as CardItem.Bml
                            (requireActivity() as HomeActivity).navigateTo(
                                R.id.nav_pay_with_card,
                                CardsFragment.newInstanceWithAutoTapMode(bmlItem.account.accountNumber)
                            )
                        }
                    }
                }
            }
        }
    }
}
