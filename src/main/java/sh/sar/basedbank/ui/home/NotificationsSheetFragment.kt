/*
 * Shows a bottom sheet with two swipeable pages, BML notifications and MIB activities, filled
 * first from NotificationsCache and then refreshed from the banks. showCached rebuilds both page
 * lists from the cache. refresh and markAllRead do their network and cache writes on the IO
 * dispatcher, then call showCached on the main thread so the pager redraws. The two lists in pages
 * are shared with the adapters and are cleared and refilled in place, never replaced, so a rebind
 * after notifyDataSetChanged picks up the new contents.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlNotificationsClient
import sh.sar.basedbank.api.mib.MibActivityHistoryClient
import sh.sar.basedbank.databinding.ItemMoreNavBinding
import sh.sar.basedbank.databinding.SheetNotificationsBinding
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.NotificationsCache

/** The banks' notifications and MIB activities, one tab each (the "Activities" destination). */
class NotificationsSheetFragment : BottomSheetDialogFragment() {

    private var _binding: SheetNotificationsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /** Page 0: BML notifications, page 1: MIB activities, newest first. */
    private val pages = listOf(mutableListOf<AppNotification>(), mutableListOf())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetNotificationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.notifPager.adapter = PagesAdapter()
        TabLayoutMediator(binding.notifTabs, binding.notifPager) { tab, position ->
            tab.setText(if (position == 0) R.string.notif_tab_bml else R.string.notif_tab_mib)
        }.attach()
        binding.btnMarkAllRead.setOnClickListener { markAllRead() }
        // What the cache holds shows at once; the banks' current lists replace it when they come.
        showCached()
        // Runs after showCached, so the cached rows are on screen while the fetches are in
        // progress.
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun showCached() {
        // Returns without touching the lists when the fragment has no context.
        val ctx = context ?: return
        val store = CredentialStore(ctx)
        // The set of MIB ids the device has marked read; it is passed into loadMib, since MIB's
        // read state is kept on the device.
        val readIds = NotificationsCache.getMibReadIds(ctx)
        // Merges every login's cached list into one page, newest first; the sort is stable, so
        // ties keep login order. For example, login A with items at 300 and 100 and login B with
        // one at 200 give 300, 200, 100.
        pages[0].apply { clear(); addAll(store.getBmlLoginIds().flatMap { NotificationsCache.loadBml(ctx, it) }.sortedByDescending { it.timestampMs }) }
        pages[1].apply { clear(); addAll(store.getMibLoginIds().flatMap { NotificationsCache.loadMib(ctx, it, readIds) }.sortedByDescending { it.timestampMs }) }
        // The lists are refilled even when the view is gone; only the redraw is skipped then.
        _binding?.notifPager?.adapter?.notifyDataSetChanged()
    }

    /** Fetches each login's list with its live session; logins without one keep their cached list. */
    private fun refresh() {
        val ctx = requireContext().applicationContext
        val app = requireActivity().application as BasedBankApp
        // Runs in the view's lifecycle scope, so destroying the view cancels the fetch and the
        // showCached after it.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val store = CredentialStore(ctx)
                for (loginId in store.getBmlLoginIds()) {
                    val session = app.anyBmlSessionFor(loginId) ?: continue
                    val items = BmlNotificationsClient().fetchNotifications(session, loginId).items
                    // An empty result does not overwrite the cache, so the last saved list stays.
                    if (items.isNotEmpty()) NotificationsCache.saveBml(ctx, loginId, items)
                }
                for (loginId in store.getMibLoginIds()) {
                    val session = app.mibSessions[loginId] ?: continue
                    val items = MibActivityHistoryClient().fetchUntilEnough(session, loginId).items
                    if (items.isNotEmpty()) NotificationsCache.saveMib(ctx, loginId, items)
                }
            }
            // Back on the main thread; it rereads the cache rather than using the fetched items,
            // so logins skipped above still show their cached lists.
            showCached()
        }
    }

    /** BML keeps the read state on the bank's side; MIB's is kept on the device. */
    private fun markAllRead() {
        val ctx = requireContext().applicationContext
        val app = requireActivity().application as BasedBankApp
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                for (loginId in CredentialStore(ctx).getBmlLoginIds()) {
                    val session = app.anyBmlSessionFor(loginId) ?: continue
                    // The cache is rewritten only when the bank reports success; every cached item
                    // of that login is copied as read, so the page shows them read without a
                    // refetch.
                    if (BmlNotificationsClient().markAllRead(session)) {
                        NotificationsCache.saveBml(ctx, loginId, NotificationsCache.loadBml(ctx, loginId).map { it.copy(isRead = true) })
                    }
                }
            }
            // Runs after the BML loop; it marks only the MIB ids on the page at this moment, so
            // activities that arrive later stay unread.
            NotificationsCache.addMibReadIds(ctx, pages[1].map { it.id })
            showCached()
        }
    }

    /** One page per tab, each a plain list. */
    private inner class PagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Always two pages, one per tab.
         */
        override fun getItemCount() = pages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val list = RecyclerView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                layoutManager = LinearLayoutManager(parent.context)
            }
            // An anonymous holder is enough, since a page is just the RecyclerView itself.
            return object : RecyclerView.ViewHolder(list) {}
        }

        /**
         * A new RowsAdapter is built on every bind over the live page list, so
         * notifyDataSetChanged on the pager shows the refilled rows.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as RecyclerView).adapter = RowsAdapter(pages[position])
        }
    }

    /** A row reuses the More-list row: bell, title (bold while unread), message and time. */
    private class RowsAdapter(private val items: List<AppNotification>) : RecyclerView.Adapter<RowsAdapter.VH>() {
        class VH(val b: ItemMoreNavBinding) : RecyclerView.ViewHolder(b.root)

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemMoreNavBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val n = items[position]
            val ctx = holder.b.root.context
            // A filled bell marks an unread item; the same flag sets the bold title below.
            holder.b.ivIcon.setImageResource(if (n.isRead) R.drawable.ic_bell else R.drawable.ic_bell_filled)
            holder.b.tvLabel.text = n.title
            holder.b.tvLabel.setTypeface(null, if (n.isRead) Typeface.NORMAL else Typeface.BOLD)
            // Date and time follow the device's locale and 12/24-hour setting.
            val time = DateFormat.getDateFormat(ctx).format(n.timestampMs) + " " + DateFormat.getTimeFormat(ctx).format(n.timestampMs)
            holder.b.tvDescription.text = "${n.message}\n$time"
        }
    }
}
