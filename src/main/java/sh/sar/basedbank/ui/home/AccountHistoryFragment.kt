/*
 * Shows one account's transactions, starting from cached rows and replacing them with pages from a
 * HistoryFetcher. onViewCreated finds the account in the shared HomeViewModel, wires the adapter
 * and calls reload, which creates a new fetcher and loads the first page. Scrolling and each
 * finished page call loadMoreIfNearEnd, which asks loadPage for the next page. isLoading keeps
 * only one request in flight. The transactions list collects every loaded row so the whole history
 * can be written back to TransactionCache after each page. For BML current and savings accounts,
 * the first page is followed by a pending-history request.
 */
package sh.sar.basedbank.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlHistoryClient
import sh.sar.basedbank.api.mib.TransactionCache
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankServerException
import sh.sar.basedbank.api.models.BankTransaction
import sh.sar.basedbank.databinding.FragmentTransferHistoryBinding
import sh.sar.basedbank.util.AccountHistoryParser
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.HistoryFetcher

/**
 * One account's header and its history, paged in as the list nears its end. Shares the transfer
 * history layout with the search field hidden.
 */
class AccountHistoryFragment : Fragment() {

    companion object {
        /**
         * onViewCreated uses these three keys together to find the account, matching number, login
         * tag and profile ID all at once.
         */
        private const val ARG_ACCOUNT_NUMBER = "accountNumber"
        private const val ARG_LOGIN_TAG = "loginTag"
        private const val ARG_PROFILE_ID = "profileId"

        /** BankAccount is not Parcelable, so the account is looked up again in the view model. */
        fun newInstance(account: BankAccount): AccountHistoryFragment = AccountHistoryFragment().apply {
            arguments = bundleOf(
                ARG_ACCOUNT_NUMBER to account.accountNumber,
                ARG_LOGIN_TAG to account.loginTag,
                ARG_PROFILE_ID to account.profileId,
            )
        }
    }

    /**
     * Non-null only between onCreateView and onDestroyView. Coroutine and posted code therefore
     * checks _binding rather than using binding.
     */
    private var _binding: FragmentTransferHistoryBinding? = null
    private val binding get() = _binding!!
    private val viewModel: HomeViewModel by activityViewModels()

    private lateinit var account: BankAccount
    private lateinit var adapter: AccountHistoryAdapter
    private lateinit var fetcher: HistoryFetcher
    /**
     * Every row loaded since the last reload, in order. This list is what gets cached; pending
     * rows and card sections go only to the adapter.
     */
    private val transactions = mutableListOf<BankTransaction>()
    /**
     * Set while a page request runs. It stops scroll callbacks, posted checks and pull-to-refresh
     * from starting a second request.
     */
    private var isLoading = false
    /**
     * Names and URLs already handed to the shared image loaders. reload clears both sets so a
     * refresh may request them again.
     */
    private val pendingImageNames = mutableSetOf<String>()
    private val pendingIconUrls = mutableSetOf<String>()
    private val pageSize = 20
    /**
     * For example, account number 7730000 gives "acct_7730000". Only the number goes into the key.
     */
    private val cacheKey get() = "acct_${account.accountNumber}"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTransferHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // The search field's TextInputLayout is the first child; this screen has no search.
        binding.root.getChildAt(0).visibility = View.GONE
        // All three arguments must match. If the account is gone from the view model, setup stops
        // here with no adapter, listeners or load.
        account = viewModel.accounts.value.orEmpty().firstOrNull {
            it.accountNumber == args.getString(ARG_ACCOUNT_NUMBER) &&
                it.loginTag == args.getString(ARG_LOGIN_TAG) && it.profileId == args.getString(ARG_PROFILE_ID)
        } ?: return
        // An account with no history display also ends setup before anything is wired.
        val display = AccountHistoryParser.from(account) ?: return

        val store = CredentialStore(requireContext())
        adapter = AccountHistoryAdapter(account, display)
        adapter.onTransferClick = { acc ->
            (activity as? HomeActivity)?.navigateTo(R.id.nav_transfer, TransferFragment.newInstanceFrom(acc))
        }
        // Cards have their own default (the card default), and loans cannot pay.
        adapter.showDefaultToggle = account.profileType !in setOf("BML_PREPAID", "BML_CREDIT", "BML_DEBIT", "BML_LOAN")
        // The toggle starts on only when the stored default account number equals this account's
        // number.
        adapter.isDefaultAccount = store.getDefaultAccountNumber() == account.accountNumber
        // Switching off clears the stored default entirely rather than choosing another account.
        adapter.onDefaultToggle = { on -> store.setDefaultAccountNumber(if (on) account.accountNumber else null) }
        adapter.onImageNeeded = { name -> loadContactImage(name) }
        adapter.onIconUrlNeeded = { url -> loadMerchantIcon(url) }
        viewModel.hideAmounts.observe(viewLifecycleOwner) { hide -> adapter.setHideAmounts(hide) }
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter

        // 16dp converted to pixels; for example, density 2.75 gives 44.
        val baseBottom = (16 * resources.displayMetrics.density).toInt()
        // Runs on each insets dispatch, so the bottom_nav preference is read afresh each time.
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerView) { v, insets ->
            val navEnabled = requireContext()
                .getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            // With the app's bottom navigation on, that bar already keeps the list clear of the
            // system bar.
            val navBarBottom = if (!navEnabled) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
            // Only the bottom padding changes, to the base amount plus any system bar inset. The
            // insets are returned as given.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, baseBottom + navBarBottom)
            insets
        }

        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls matter. post defers the check until after this scroll
                // callback has finished.
                if (dy > 0) rv.post { loadMoreIfNearEnd() }
            }
        })
        binding.swipeRefresh.setOnRefreshListener {
            // A pull during a load is dropped and its spinner stopped, since loadPage would refuse
            // the request anyway.
            if (isLoading) binding.swipeRefresh.isRefreshing = false else reload()
        }

        // The cached rows show until the first page replaces them.
        adapter.setTransactions(TransactionCache.load(requireContext(), cacheKey))
        // Runs after the cached rows are shown, so the first page can replace them.
        reload()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.nav_accounts)
    }

    private fun reload() {
        // A fresh fetcher restarts paging from the beginning and discards the old paging position.
        fetcher = HistoryFetcher(account)
        pendingImageNames.clear()
        pendingIconUrls.clear()
        loadPage(first = true)
    }

    /** Loads the next page while the last rows are in view, so a short list fills the screen too. */
    private fun loadMoreIfNearEnd() {
        // Uses _binding because this runs from posted callbacks that can fire after the view has
        // been destroyed.
        val binding = _binding ?: return
        val lm = binding.recyclerView.layoutManager as LinearLayoutManager
        // For example, with itemCount 20, any last visible position from 15 onwards loads another
        // page. With only 4 items the threshold is -1, so a short list always asks for more.
        if (lm.findLastVisibleItemPosition() >= adapter.itemCount - 5) loadPage(first = false)
    }

    private fun loadPage(first: Boolean) {
        // Also stops the pull spinner, so a refresh that hits an active load or the end of the
        // history still finishes.
        if (isLoading || !fetcher.hasMore()) {
            binding.swipeRefresh.isRefreshing = false
            return
        }
        isLoading = true
        val home = activity as? HomeActivity
        // A first page drives the activity's refresh indicator; later pages show the adapter's
        // loading footer instead.
        if (first) home?.setRefreshing(true) else adapter.showLoadingFooter = true
        val app = requireActivity().application as BasedBankApp
        // The coroutine belongs to the view's lifecycle and is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            var error: Exception? = null
            // Any exception is kept in error and turns the page into null.
            val page = try {
                fetcher.fetchNextPage(app, pageSize)
            } catch (e: Exception) {
                error = e
                null
            }
            // BML current and savings accounts list held amounts apart; asked for once per load,
            // after the first page has renewed an expired session.
            val pending = if (first && page != null && account.bank == "BML" && account.profileType == "BML") {
                // Without a session, pending stays null and no pending rows are shown.
                val session = app.bmlSessionFor(account)
                try {
                    session?.let {
                        withContext(Dispatchers.IO) {
                            BmlHistoryClient().fetchPendingHistory(
                                it, account.internalId, account.accountBriefName, account.accountNumber
                            )
                        }
                    }
                } catch (_: Exception) { null }
            } else null
            // Cleared before the view check, so a load that ends after the view is gone does not
            // block later loads.
            isLoading = false
            // The scope is cancelled with the view, and the catches above take that as a failure.
            if (_binding == null) return@launch
            if (first) {
                home?.setRefreshing(false)
                binding.swipeRefresh.isRefreshing = false
            }
            // Exceptions that are neither IOException nor BankServerException leave the banner as
            // it was.
            when (error) {
                null -> home?.hideConnectivityBanner()
                is IOException -> home?.showConnectivityBanner(getString(R.string.connectivity_no_internet))
                is BankServerException -> home?.showConnectivityBanner(getString(R.string.connectivity_server_error, error.bankName))
            }
            // A failed first page leaves the cached rows in place.
            if (page == null) {
                // The footer is hidden even after a first-page failure, which had not shown it.
                adapter.showLoadingFooter = false
                return@launch
            }
            if (first) {
                // The first page replaces both the collected list and the adapter rows, including
                // any cached rows.
                transactions.clear()
                transactions += page
                adapter.setTransactions(page)
                // When the fetcher provides card sections, they are shown above the history as
                // outstanding and unbilled.
                fetcher.takeCardPendingSections()?.let { (outstanding, unbilled) ->
                    adapter.setLeadingSections(listOf(
                        getString(R.string.label_outstanding) to outstanding,
                        getString(R.string.label_unbilled) to unbilled,
                    ))
                }
                // Pending rows are set only on the first page, since that is the only time they
                // are fetched.
                pending?.let { adapter.setPendingTransactions(it) }
            } else {
                transactions += page
                adapter.appendTransactions(page)
                adapter.showLoadingFooter = false
            }
            // Saves the whole list each time, so the cache holds every page loaded so far.
            TransactionCache.save(requireContext(), cacheKey, transactions)
            // Checks again after the new rows are laid out. If they still don't fill the screen,
            // the next page follows, and this repeats until the list passes the threshold or the
            // fetcher has no more.
            binding.recyclerView.post { loadMoreIfNearEnd() }
        }
    }

    /**
     * Hands the shared loader this fragment's in-flight set and the contacts. Results go back
     * through the adapter's updateImage.
     */
    private fun loadContactImage(benefNickName: String) =
        loadContactImage(benefNickName, pendingImageNames, viewModel.contacts.value, binding.recyclerView, adapter::updateImage)

    /**
     * Same pattern for merchant icons, reporting through updateIconUrl.
     */
    private fun loadMerchantIcon(url: String) =
        loadMerchantIcon(url, pendingIconUrls, binding.recyclerView, adapter::updateIconUrl)

    override fun onDestroyView() {
        (activity as? HomeActivity)?.setRefreshing(false)
        // The activity's refresh indicator is turned off here, because a first-page load cancelled
        // with the view never reaches its own reset.
        super.onDestroyView(); _binding = null
    }
}
