/*
 * Shows one list of payment cards built from two sources in the activity's view model: MIB cards,
 * and BML accounts whose profile type is prepaid, credit or debit. Both LiveData values are
 * observed, and each change rebuilds the whole list and switches the loading, empty and list views
 * to match. A nested adapter binds each row through shared helpers on CardsFragment. The PIN,
 * freeze and block buttons only show a work-in-progress toast. Pull-to-refresh and the first load
 * hand fetching to HomeActivity.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.MibCard
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentCardSettingsBinding
import sh.sar.basedbank.util.bmlapi.BmlCardParser

class CardSettingsFragment : Fragment() {

    private var _binding: FragmentCardSettingsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the hosting activity, so it outlives this fragment's view and is the same instance
     * that other fragments of that activity receive.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCardSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts empty. Rows arrive through update once the observers fire.
        val adapter = CardSettingsAdapter(emptyList(), requireContext())
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter

        // Bottom padding of 16dp, plus the system bar inset unless the bottom nav is enabled
        val extraPadding = (16 * resources.displayMetrics.density).toInt()
        // The preference is read on every inset dispatch, so a changed bottom-nav setting applies
        // at the next inset pass. Example: at density 2.0 the extra padding is 32px, and with a
        // 48px system bar and bottom nav off the bottom padding becomes 80px.
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerView) { v, insets ->
            val useBottomNav = requireContext()
                .getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottomInset = if (useBottomNav) 0 else bars.bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottomInset + extraPadding)
            insets
        }

        binding.swipeRefresh.setOnRefreshListener {
            (activity as? HomeActivity)?.triggerRefresh()
        }

        // Shared by both observers. Observing delivers any current value at once, so this can run
        // twice at startup. That is harmless because it rebuilds the full list each time. Null
        // values count as empty, and MIB cards come before BML accounts.
        fun updateList() {
            val mibCards = viewModel.mibCards.value ?: emptyList()
            val bmlAccounts = (viewModel.accounts.value ?: emptyList()).filter {
                it.profileType == "BML_PREPAID" || it.profileType == "BML_CREDIT" || it.profileType == "BML_DEBIT"
            }

            val mibItems = mibCards.map { CardItem.Mib(it) }
            val bmlItems = bmlAccounts.map { CardItem.Bml(it) }
            val allCards = mibItems + bmlItems

            adapter.update(allCards)
            // Every call clears the loading and refresh indicators. This includes a call triggered
            // by accounts while mibCards is still null.
            binding.loadingView.visibility = View.GONE
            binding.swipeRefresh.isRefreshing = false
            // The empty view appears only when both sources together yield no cards.
            binding.emptyView.visibility = if (allCards.isEmpty()) View.VISIBLE else View.GONE
            binding.recyclerView.visibility = if (allCards.isNotEmpty()) View.VISIBLE else View.GONE
        }

        viewModel.mibCards.observe(viewLifecycleOwner) { updateList() }
        viewModel.accounts.observe(viewLifecycleOwner) { updateList() }

        // Trigger load if not yet loaded
        if (viewModel.mibCards.value == null) {
            binding.loadingView.visibility = View.VISIBLE
            (activity as? HomeActivity)?.triggerRefreshCards()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume rather than onViewCreated, so the title is restored whenever this
        // fragment becomes visible again.
        requireActivity().title = getString(R.string.nav_card_settings)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment no longer holds the destroyed view hierarchy.
        _binding = null
    }

    private inner class CardSettingsAdapter(
        private var cards: List<CardItem>,
        private val context: android.content.Context
    ) : RecyclerView.Adapter<CardSettingsAdapter.VH>() {

        fun update(newCards: List<CardItem>) {
            cards = newCards
            // Rebinds every row without diffing.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(context).inflate(R.layout.item_card_settings_entry, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(cards[position])
        override fun getItemCount() = cards.size

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            private val ivCardImage   : ImageView = view.findViewById(R.id.ivCardImage)
            private val tvCardOwner   : TextView  = view.findViewById(R.id.tvCardOwner)
            private val tvCardNumber  : TextView  = view.findViewById(R.id.tvCardNumber)
            private val tvCardType    : TextView  = view.findViewById(R.id.tvCardType)
            private val tvCardStatus  : TextView  = view.findViewById(R.id.tvCardStatus)
            private val btnChangePin  : View      = view.findViewById(R.id.btnChangePin)
            private val btnFreeze     : View      = view.findViewById(R.id.btnFreeze)
            private val btnBlock      : View      = view.findViewById(R.id.btnBlock)

            fun bind(item: CardItem) {
                when (item) {
                    is CardItem.Mib -> {
                        tvCardOwner.text  = item.card.cardHolderName
                        tvCardNumber.text = CardsFragment.formatMasked(item.card.maskedCardNumber)
                        tvCardType.text   = item.card.cardTypeDesc
                        // When no asset is found, the image is cleared so a recycled row does not
                        // keep the previous card's picture.
                        CardsFragment.cardImageAsset(item.card)
                            ?.let { CardsFragment.loadCardImage(ivCardImage, it) }
                            ?: ivCardImage.setImageDrawable(null)
                        CardsFragment.bindCardStatus(
                            tvCardStatus,
                            CardsFragment.mibCardStatusLabel(item.card.cardStatus)
                        )
                        itemView.alpha = 1f
                    }
                    is CardItem.Bml -> {
                        tvCardOwner.text  = item.account.accountBriefName
                        tvCardNumber.text = CardsFragment.formatMasked(item.account.accountNumber)
                        tvCardType.text   = item.account.accountTypeName
                        CardsFragment.loadCardImage(
                            ivCardImage, BmlCardParser.cardImageAsset(item.account)
                        )
                        // Compared case-insensitively, so "ACTIVE" also counts. Active cards pass
                        // null to bindCardStatus and show at full opacity. Other cards show their
                        // status text and are dimmed to 45%.
                        val isActive = item.account.statusDesc.equals("Active", ignoreCase = true)
                        CardsFragment.bindCardStatus(
                            tvCardStatus, if (isActive) null else item.account.statusDesc
                        )
                        // Alpha is set in both branches because holders are recycled. Without
                        // this, a dimmed row could carry its dimming onto an active card.
                        itemView.alpha = if (isActive) 1f else 0.45f
                    }
                }

                // A new listener is created on each bind and shared by all three buttons of the
                // row.
                val wip = View.OnClickListener {
                    Toast.makeText(context, R.string.work_in_progress, Toast.LENGTH_SHORT).show()
                }
                btnChangePin.setOnClickListener(wip)
                btnFreeze.setOnClickListener(wip)
                btnBlock.setOnClickListener(wip)
            }
        }
    }
}
