/*
 * Provides the storage settings screen, whose single button wipes every local cache and resets the
 * shared HomeViewModel data, then asks the host activity to reload. The view binding exists only
 * between onCreateView and onDestroyView. The root's bottom padding follows the system bar inset
 * unless the "bottom_nav" preference is on. The companion wipe routine is reusable without the
 * fragment's view.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.TransactionCache
import sh.sar.basedbank.databinding.FragmentSettingsStorageBinding
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CardsCache
import sh.sar.basedbank.util.ContactImageCache
import sh.sar.basedbank.util.ContactsCache
import sh.sar.basedbank.util.FinancingCache
import sh.sar.basedbank.util.ForeignLimitsCache
import sh.sar.basedbank.util.NotificationsCache
import sh.sar.basedbank.util.ReceiptStore
import sh.sar.basedbank.util.RecentsCache

/**
 * Settings → Storage. Hosts the manual cache wipe button and handles
 * window insets so the button isn't clipped by the system bars.
 */
class SettingsStorageFragment : Fragment() {

    /**
     * Non-null only while the view exists; the binding getter throws if used before onCreateView
     * or after onDestroyView.
     */
    private var _binding: FragmentSettingsStorageBinding? = null
    private val binding get() = _binding!!

    // Shared with the host activity so a wipe also blanks the lists it shows.
    private val viewModel: HomeViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsStorageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.root.apply {
            // Lets content draw into the bottom padding added for the system bars instead of being
            // cut off there.
            clipToPadding = false
        }
        // Captured once so that each inset dispatch adds to the layout's own padding rather than
        // to an already padded value, which would grow on every pass.
        val baseBottom = binding.root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val floatingNav = requireContext()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The preference is reread on every dispatch. For example, with baseBottom 16 and a
            // bar inset of 48, the padding is 64; with "bottom_nav" true it stays 16.
            v.updatePadding(bottom = baseBottom + (if (floatingNav) 0 else bars.bottom))
            insets
        }

        binding.btnClearCache.setOnClickListener {
            val ctx = requireContext()
            // Caches and view model are emptied before the toast and the refresh call, so the
            // reload can only find empty stores.
            clearAllCaches(ctx, viewModel)
            Toast.makeText(ctx, R.string.settings_cache_cleared, Toast.LENGTH_SHORT).show()
            // Let the host activity reload from the now-empty caches.
            (activity as? HomeActivity)?.triggerRefresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the title is restored when returning from another screen.
        requireActivity().title = getString(R.string.settings_storage)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the reference so the fragment does not hold the destroyed view hierarchy.
        _binding = null
    }

    companion object {
        /**
         * The one place the caches are wiped; the logins screen calls it too, after a profile
         * picture changes or a login is removed.
         */
        fun clearAllCaches(ctx: Context, viewModel: HomeViewModel) {
            AccountCache.clear(ctx)
            ContactsCache.clear(ctx)
            FinancingCache.clear(ctx)
            ForeignLimitsCache.clear(ctx)
            RecentsCache.clear(ctx)
            CardsCache.clear(ctx)
            TransactionCache.clearAll(ctx)
            ContactImageCache.clearAll(ctx)
            NotificationsCache.clearAll(ctx)
            ReceiptStore.clearAll(ctx)

            // Observers see empty values right away rather than stale data. mibCards is reset to
            // null, while the other fields become empty collections.
            viewModel.accounts.value = emptyList()
            viewModel.mibCards.value = null
            viewModel.financing.value = emptyList()
            viewModel.bmlLoanDetails.value = emptyMap()
            viewModel.bmlLimits.value = emptyList()
            viewModel.contacts.value = emptyList()
            viewModel.contactCategories.value = emptyList()
        }
    }
}
