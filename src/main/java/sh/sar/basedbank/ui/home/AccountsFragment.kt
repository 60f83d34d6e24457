/*
 * Shows the user's accounts in a list fed by the shared activity view model, with empty-state,
 * amount-hiding and pull-to-refresh handling. The adapter is given two image callbacks. One
 * fetches a profile image by hash through any available session and decodes it from base64. The
 * other loads a stored image chosen by login tag prefix. Both share one in-memory bitmap cache and
 * deliver results only while the view lifecycle scope is active.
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.databinding.FragmentAccountsBinding
import sh.sar.basedbank.util.ProfileImageStore

class AccountsFragment : Fragment() {

    private var _binding: FragmentAccountsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, which clears it; any other access throws.
     */
    private val binding get() = _binding!!
    private val viewModel: HomeViewModel by activityViewModels()
    private lateinit var adapter: AccountsAdapter
    /**
     * Held by the fragment rather than the view, so it outlives view recreation. Hash-fetched
     * images use the raw hash as key, while stored images use "loginTag|profileId", so the two
     * never collide.
     */
    private val profileImageCache = mutableMapOf<String, android.graphics.Bitmap>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAccountsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as BasedBankApp
        adapter = AccountsAdapter(
            emptyList(),
            onClick = { account ->
                (activity as? HomeActivity)?.showWithBackStack(AccountHistoryFragment.newInstance(account))
            },
            profileImageFetcher = { hash, onLoaded ->
                // First check cache
                val cached = profileImageCache[hash]
                if (cached != null) { onLoaded(cached); return@AccountsAdapter }
                // Fetch from API using any session
                viewLifecycleOwner.lifecycleScope.launch {
                    // Runs network and decode work on IO. A missing session or flow, a null
                    // response or any exception all produce null instead of an error.
                    val bitmap = withContext(Dispatchers.IO) {
                        try {
                            val session = app.anyMibSession() ?: return@withContext null
                            val flow = app.anyMibFlow() ?: return@withContext null
                            val base64 = flow.fetchProfileImage(session, hash)
                            if (base64 != null) {
                                val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
                                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            } else null
                        } catch (_: Exception) { null }
                    }
                    // Failures are neither cached nor reported, so the adapter gets no callback
                    // and a later bind retries the fetch.
                    if (bitmap != null) {
                        profileImageCache[hash] = bitmap
                        onLoaded(bitmap)
                    }
                }
            },
            profileImageLoader = { loginTag, profileId, onLoaded ->
                val cacheKey = "$loginTag|$profileId"
                val cached = profileImageCache[cacheKey]
                if (cached != null) { onLoaded(cached); return@AccountsAdapter }
                viewLifecycleOwner.lifecycleScope.launch {
                    val bitmap = withContext(Dispatchers.IO) {
                        val ctx = requireContext()
                        when {
                            // BML images need a non-blank profile id, and Fahipay images are keyed
                            // by the login id taken from the tag. Any other tag has no stored
                            // image and yields null.
                            loginTag.startsWith("bml_") && profileId.isNotBlank() -> {
                                ProfileImageStore.load(ctx, ProfileImageStore.bmlKey(profileId))
                            }
                            loginTag.startsWith("fahipay_") -> {
                                // Fahipay: key by the login id taken from the tag
                                val loginId = ProfileImageStore.loginIdFromTag(loginTag)
                                ProfileImageStore.load(ctx, ProfileImageStore.fahipayKey(loginId))
                            }
                            else -> null
                        }
                    }
                    if (bitmap != null) {
                        profileImageCache[cacheKey] = bitmap
                        onLoaded(bitmap)
                    }
                }
            }
        )
        adapter.setOnTransferClick { account ->
            (activity as? HomeActivity)?.navigateTo(
                R.id.nav_transfer, TransferFragment.newInstanceFrom(account)
            )
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        val density = resources.displayMetrics.density
        val extra = (16 * density).toInt()
        // Bottom padding is 16dp plus the system bar inset, and the inset is dropped when the
        // bottom-nav preference is on. For example, density 2.75 gives extra 44 px; with a 48 px
        // bar inset the padding is 92 px, or 44 px with bottom nav.
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerView) { v, insets ->
            val hasBottomNav = requireContext().getSharedPreferences("prefs", android.content.Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            val bottom = if (!hasBottomNav) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, extra + bottom)
            insets
        }

        // The list and the empty view update together, so the empty view shows exactly when the
        // account list is empty.
        viewModel.accounts.observe(viewLifecycleOwner) { accounts ->
            adapter.updateAccounts(accounts)
            binding.emptyView.visibility = if (accounts.isEmpty()) View.VISIBLE else View.GONE
        }

        viewModel.hideAmounts.observe(viewLifecycleOwner) { hide ->
            adapter.setHideAmounts(hide)
        }

        binding.swipeRefresh.setOnRefreshListener {
            (activity as? HomeActivity)?.triggerRefresh()
            // The spinner is cleared at once, so it does not track how long the activity's refresh
            // takes.
            binding.swipeRefresh.isRefreshing = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the title is restored when this fragment returns from the back
        // stack.
        requireActivity().title = getString(R.string.nav_accounts)
    }

    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
