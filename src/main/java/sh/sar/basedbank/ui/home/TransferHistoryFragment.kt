/*
 * Shows one newest-first list of transfers for every account in the shared view model, with a
 * search box that filters it. Rows cached under "transfer" are shown first. loadNextPages then
 * asks every account fetcher that still has data for one page at the same time, merges the new
 * rows by id, sorts them, saves them back to the cache and filters again. The isLoading flag lets
 * only one batch run at a time, whether it was started by scrolling, by typing a search or by
 * pull-to-refresh. Errors from the parallel fetches are reduced to one code, which shows or hides
 * the activity's connectivity banner.
 */
package sh.sar.basedbank.ui.home

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.TransactionCache
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.api.models.BankTransaction
import sh.sar.basedbank.databinding.FragmentTransferHistoryBinding
import sh.sar.basedbank.util.HistoryFetcher

class TransferHistoryFragment : Fragment() {

    private val viewModel: HomeViewModel by activityViewModels()
    private var _binding: FragmentTransferHistoryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the load coroutine checks _binding for
     * null before using it.
     */
    private val binding get() = _binding!!

    /**
     * Full unfiltered list with no repeated ids, sorted newest first after each merge;
     * filterAndDisplay builds the visible list from it.
     */
    private val allTransactions     = mutableListOf<BankTransaction>()
    private var   searchQuery       = ""
    /**
     * One fetcher per account; they are rebuilt on refresh, so paging starts from the beginning
     * again.
     */
    private val   fetchers          = mutableListOf<HistoryFetcher>()
    private var   accounts          = emptyList<BankAccount>()
    /**
     * True while a batch is in flight, and it blocks all further loads; the coroutine resets it
     * before the view check, so a destroyed view cannot leave it stuck.
     */
    private var   isLoading         = false
    /**
     * Handed to the contact-image and merchant-icon loaders; resetAndReload clears them together
     * with the list.
     */
    private val   pendingImageNames = mutableSetOf<String>()
    private val   pendingIconUrls   = mutableSetOf<String>()
    private val   pageSize          = 20
    /**
     * Stays false until the first batch returns; until then, loading shows the activity spinner
     * instead of the list footer.
     */
    private var   firstBatchDone    = false

    private lateinit var adapter: TransactionAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTransferHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = TransactionAdapter()
        adapter.onImageNeeded = { name -> loadContactImage(name) }
        adapter.onIconUrlNeeded = { url -> loadMerchantIcon(url) }
        // Seeds the current value, because the observer below may not deliver one before the first
        // bind.
        adapter.hideAmounts = viewModel.hideAmounts.value ?: false
        viewModel.hideAmounts.observe(viewLifecycleOwner) { hide -> adapter.hideAmounts = hide }
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter       = adapter

        // 16dp converted to pixels; for example, a density of 2.0 gives 32 px.
        val baseBottom = (16 * resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerView) { v, insets ->
            val navEnabled = requireContext()
                .getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            // The system-bar bottom inset is added only when the "bottom_nav" preference is off.
            val navBarBottom = if (!navEnabled) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, baseBottom + navBarBottom)
            insets
        }

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are considered, and only while no batch is running.
                if (dy <= 0 || isLoading) return
                val lm = rv.layoutManager as LinearLayoutManager
                // Prefetches ahead of the end: with 40 rows, loading starts once position 35 is
                // visible. post runs the load after the scroll callback has finished.
                if (lm.findLastVisibleItemPosition() >= adapter.itemCount - 5)
                    rv.post { loadNextPages() }
            }
        })

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Trimmed, so a query of spaces counts as blank and shows the whole list.
                searchQuery = s?.toString()?.trim() ?: ""
                filterAndDisplay()
                // While searching, keep loading more pages as long as any account has more data
                if (searchQuery.isNotBlank() && !isLoading && fetchers.any { it.hasMore() })
                    loadNextPages()
            }
        })

        accounts = viewModel.accounts.value ?: emptyList()
        // With no accounts nothing is fetched, and the refresh listener is never attached.
        if (accounts.isEmpty()) { binding.emptyView.visibility = View.VISIBLE; return }

        fetchers.clear()
        fetchers.addAll(accounts.map { HistoryFetcher(it) })
        val cached = TransactionCache.load(requireContext(), "transfer")
        // Cached rows appear at once, before any network result arrives.
        if (cached.isNotEmpty()) { allTransactions.addAll(cached); filterAndDisplay() }
        // Show banner spinner immediately while loading starts
        (activity as? HomeActivity)?.setRefreshing(true)
        loadNextPages()

        binding.swipeRefresh.setOnRefreshListener {
            // A pull during a running load only dismisses its spinner; no second batch starts.
            if (isLoading) binding.swipeRefresh.isRefreshing = false
            else resetAndReload()
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().setTitle(getString(R.string.nav_transfer_history))
    }

    /**
     * Drops all rows and paging state, then shows the cache again (or an empty list) before
     * fetching from the first page.
     */
    private fun resetAndReload() {
        allTransactions.clear()
        pendingImageNames.clear()
        pendingIconUrls.clear()
        firstBatchDone = false
        fetchers.clear()
        fetchers.addAll(accounts.map { HistoryFetcher(it) })
        val cached = TransactionCache.load(requireContext(), "transfer")
        if (cached.isNotEmpty()) { allTransactions.addAll(cached); filterAndDisplay() }
        else { adapter.setTransactions(emptyList()); binding.emptyView.visibility = View.GONE }
        loadNextPages()
    }

    private fun loadNextPages() {
        val activeFetchers = fetchers.filter { it.hasMore() }
        if (isLoading || activeFetchers.isEmpty()) return
        isLoading = true
        // The footer appears only for later pages that have rows above it.
        if (firstBatchDone && allTransactions.isNotEmpty()) adapter.showLoadingFooter = true
        // Read on the main thread, because requireActivity must not be called inside the IO block.
        val app = requireActivity().application as BasedBankApp

        lifecycleScope.launch {
            // Shared by the concurrent fetches; compareAndSet keeps only the first error.
            val errCapture = java.util.concurrent.atomic.AtomicReference<String?>(null)
            val newEntries = withContext(Dispatchers.IO) {
                // Each fetchPage catches its own errors, so one failing account gives an empty
                // list and does not cancel the others.
                activeFetchers.map { fetcher -> async { fetchPage(fetcher, app, errCapture) } }
                    .awaitAll().flatten()
            }

            isLoading = false
            // If the view was destroyed during the fetch, the results are discarded.
            if (_binding == null) return@launch

            // Update connectivity banner before clearing the refresh indicators
            val errType = errCapture.get()
            val home = activity as? HomeActivity
            when {
                errType == null       -> home?.hideConnectivityBanner()
                errType == "IO"       -> home?.showConnectivityBanner(getString(R.string.connectivity_no_internet))
                // A code such as "SERVER:" followed by a bank name puts that bank name into the
                // banner text.
                errType.startsWith("SERVER:") -> home?.showConnectivityBanner(
                    getString(R.string.connectivity_server_error, errType.removePrefix("SERVER:")))
            }

            if (!firstBatchDone) {
                firstBatchDone = true
                home?.setRefreshing(false)
                binding.swipeRefresh.isRefreshing = false
            }

            if (newEntries.isNotEmpty()) {
                // New rows whose id is already present, for example rows loaded from the cache,
                // are dropped.
                val existingIds = allTransactions.map { it.id }.toHashSet()
                val fresh = newEntries.filter { it.id !in existingIds }
                if (fresh.isNotEmpty()) {
                    allTransactions.addAll(fresh)
                    if (allTransactions.size > 1)
                        // Sorted newest first by the parsed date, because pages from different
                        // accounts arrive interleaved.
                        allTransactions.sortByDescending { AccountHistoryAdapter.parseDateMillis(it.date) }
                    TransactionCache.save(requireContext(), "transfer", allTransactions)
                    filterAndDisplay()
                } else {
                    // Every row was a duplicate, so the footer is hidden directly.
                    adapter.showLoadingFooter = false
                }
                // Keep loading while a search is active and accounts still have more
                if (searchQuery.isNotBlank() && fetchers.any { it.hasMore() })
                    loadNextPages()
            } else {
                adapter.showLoadingFooter = false
                // A batch with nothing new leaves the empty view visible only if no rows exist at
                // all.
                if (allTransactions.isEmpty()) binding.emptyView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * One page of one account. A BML card's first month also brings its outstanding and unbilled
     * rows, which this merged list shows among the others.
     */
    private suspend fun fetchPage(
        fetcher: HistoryFetcher,
        app: BasedBankApp,
        errCapture: java.util.concurrent.atomic.AtomicReference<String?>
    ): List<BankTransaction> {
        return try {
            val page = fetcher.fetchNextPage(app, pageSize)
            // Outstanding and unbilled rows, when present, are added after the page's own rows.
            page + (fetcher.takeCardPendingSections()?.let { (o, u) -> o + u } ?: emptyList())
        } catch (e: Exception) {
            // Only the first error's kind is recorded; exceptions of other types give an empty
            // page with no error code, which hides the banner.
            if (e is IOException) errCapture.compareAndSet(null, "IO")
            else if (e is BankServerException) errCapture.compareAndSet(null, "SERVER:${e.bankName}")
            emptyList()
        }
    }

    private fun filterAndDisplay() {
        val q = searchQuery
        val list = if (q.isBlank()) allTransactions
        else allTransactions.filter {
            // A row with a null counterparty can still match through its description.
            it.counterpartyName?.contains(q, ignoreCase = true) == true ||
            it.description.contains(q, ignoreCase = true)
        }
        adapter.setTransactions(list)
        // Hidden while loading, so "empty" does not flash before results arrive.
        binding.emptyView.visibility = if (list.isEmpty() && !isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Delegates to the shared loader with the same name, passing this fragment's pending set and
     * the current contacts.
     */
    private fun loadContactImage(benefNickName: String) =
        loadContactImage(benefNickName, pendingImageNames, viewModel.contacts.value, binding.recyclerView, adapter::updateImage)

    private fun loadMerchantIcon(url: String) =
        loadMerchantIcon(url, pendingIconUrls, binding.recyclerView, adapter::updateIconUrl)

    override fun onDestroyView() {
        (activity as? HomeActivity)?.setRefreshing(false)
        super.onDestroyView(); _binding = null
    }
}
