/*
 * Shows MIB finance deals and BML loan accounts, each paired with its loan details, in one list.
 * The list is rebuilt whenever the activity-scoped view model publishes new accounts, financing
 * deals or BML loan details. The latest deals and details are cached in fields, so any single
 * update can rebuild the whole list from all three sources. The saved login order decides which
 * bank's group comes first. Pull-to-refresh hands off to the host activity.
 */
package sh.sar.basedbank.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlLoanDetail
import sh.sar.basedbank.api.mib.MibFinanceDeal
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.FragmentFinancingBinding
import sh.sar.basedbank.util.CredentialStore

class FinancingFragment : Fragment() {

    private var _binding: FragmentFinancingBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; using it outside that window throws.
     */
    private val binding get() = _binding!!

    private val viewModel: HomeViewModel by activityViewModels()
    private lateinit var adapter: FinancingAdapter

    /**
     * These cached values are needed because each observer fires on its own, and rebuildAdapter
     * needs the latest value of every source.
     */
    private var latestMibDeals: List<MibFinanceDeal> = emptyList()
    private var latestBmlLoanDetails: Map<String, BmlLoanDetail> = emptyMap()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFinancingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = FinancingAdapter(emptyList())
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter

        val extra16Px = (16 * resources.displayMetrics.density).toInt()
        // With bottom_nav set, the bottom padding is only the 16dp gap; otherwise the system bar
        // inset is added, e.g. a 48px inset at density 2 gives 48 + 32 = 80px.
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerView) { v, insets ->
            val bottomNav = requireContext()
                .getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight,
                if (bottomNav) extra16Px else navBottom + extra16Px)
            insets
        }

        binding.swipeRefresh.setOnRefreshListener {
            (activity as? HomeActivity)?.triggerRefresh()
            // The spinner is cleared at once; new data reaches the list only through the observers
            // below.
            binding.swipeRefresh.isRefreshing = false
        }

        viewModel.accounts.observe(viewLifecycleOwner)       { rebuildAdapter() }
        viewModel.financing.observe(viewLifecycleOwner)      {
            latestMibDeals = it
            rebuildAdapter()
        }
        viewModel.bmlLoanDetails.observe(viewLifecycleOwner) {
            latestBmlLoanDetails = it
            rebuildAdapter()
        }
        // Toggling amount hiding only updates the adapter and does not rebuild the list.
        viewModel.hideAmounts.observe(viewLifecycleOwner) { adapter.setHideAmounts(it) }
    }

    private fun rebuildAdapter() {
        val bmlLoanAccounts = (viewModel.accounts.value ?: emptyList())
            .filter { it.profileType == "BML_LOAN" }
        // Accounts with no matching detail are paired with null, so they still appear in the list.
        val loanDetailPairs = bmlLoanAccounts.map { account ->
            account to latestBmlLoanDetails[account.internalId]
        }

        val store     = CredentialStore(requireContext())
        val order     = store.getLoginOrder()
        val mibFirst  = order.indexOfFirst { it.startsWith("mib_") }
        val bmlFirst  = order.indexOfFirst { it.startsWith("bml_") }
        // MIB deals go first unless a BML login comes before any MIB login
        val showMibFirst = bmlFirst < 0 || (mibFirst >= 0 && mibFirst < bmlFirst)

        adapter.update(latestMibDeals, loanDetailPairs, showMibFirst)

        // The list counts as empty only when both groups are empty. The loading view is hidden
        // after any rebuild, whether or not it found data.
        val isEmpty                            = latestMibDeals.isEmpty() && loanDetailPairs.isEmpty()
        binding.recyclerView.visibility       = if (isEmpty) View.GONE    else View.VISIBLE
        binding.emptyView.visibility          = if (isEmpty) View.VISIBLE else View.GONE
        binding.loadingView.visibility        = View.GONE
    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.nav_finances)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive while the fragment
        // lives on.
        _binding = null
    }
}
