/*
 * Shows the user's contacts in swipeable tabs: one "All" tab plus one tab per contact category,
 * each tab a RecyclerView run by its own ContactsAdapter. Contacts and categories come from
 * observers on the activity-scoped HomeViewModel. A new category list rebuilds the whole pager,
 * while new contacts and search text are pushed into every existing tab adapter. Row images are
 * requested by hash through fetchImage, which tries the disk cache, then fetches over a MIB
 * session on the IO dispatcher and hands the bitmap to every tab. Deleting a contact runs
 * ContactManager off the main thread, then removes the contact from the view model and rewrites
 * the matching on-disk cache.
 */
package sh.sar.basedbank.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.MibContactsClient
import sh.sar.basedbank.api.mib.MibSession
import sh.sar.basedbank.databinding.FragmentContactsBinding
import sh.sar.basedbank.util.ContactDisplay
import sh.sar.basedbank.util.ContactImageCache
import sh.sar.basedbank.util.ContactListParser
import sh.sar.basedbank.util.ContactManager
import sh.sar.basedbank.util.ContactsCache
import sh.sar.basedbank.util.TransferNetwork

class ContactsFragment : Fragment() {

    private var _binding: FragmentContactsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws
     * through the non-null assertion.
     */
    private val binding get() = _binding!!
    /**
     * Shared with the host activity, so contact lists loaded by HomeActivity show up here through
     * the observers.
     */
    private val viewModel: HomeViewModel by activityViewModels()

    /**
     * Replaced on every rebuildPager, so callbacks such as fetchImage always reach the pager that
     * is currently shown.
     */
    private lateinit var pagerAdapter: ContactsPagerAdapter
    private var mediator: TabLayoutMediator? = null
    // Changed from the IO job as well as the main thread.
    val pendingHashes: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
    /**
     * The same map instance is handed to every ContactsAdapter, including those built after a
     * rebuild, so all tabs share one set of bitmaps.
     */
    private val sharedImageCache = mutableMapOf<String, Bitmap>()
    /**
     * Kept so that adapters built by rebuildPager start filled without waiting for the next
     * contacts emission.
     */
    private var allContacts: List<ContactDisplay> = emptyList()
    /**
     * Seeds the filter of newly built tab adapters, so a rebuild keeps the text already typed.
     */
    private var currentSearch = ""

    private val app: BasedBankApp
        get() = requireActivity().application as BasedBankApp
    /**
     * Read again on each fetchImage call; it is null while no MIB login is available.
     */
    private val session: MibSession?
        get() = app.anyMibSession()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentContactsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Start with "All" tab only
        pagerAdapter = ContactsPagerAdapter(listOf(TabPage(null, getString(R.string.contacts_tab_all))))
        binding.viewPager.adapter = pagerAdapter
        // Keeps the pages next to the visible one created, so their adapters are ready when the
        // user swipes.
        binding.viewPager.offscreenPageLimit = 1
        attachMediator(pagerAdapter.pages)

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty string, so currentSearch is never null.
                currentSearch = s?.toString() ?: ""
                // Update search on all existing pages
                pagerAdapter.updateSearch(currentSearch)
            }
        })

        // Keep the FAB above the system navigation bar unless the bottom nav is in use
        val fabMarginPx = (16 * resources.displayMetrics.density).toInt()
        // Runs on each inset dispatch and reads the preference each time. Example: density 2.75
        // gives a 44px margin, and a 48px nav bar raises it to 92px unless bottom nav is on.
        ViewCompat.setOnApplyWindowInsetsListener(binding.fabAddContact) { v, insets ->
            val useBottomNav = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("bottom_nav", false)
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottomInset = if (useBottomNav) 0 else systemBars.bottom
            val lp = v.layoutParams as CoordinatorLayout.LayoutParams
            lp.bottomMargin = fabMarginPx + bottomInset
            v.layoutParams = lp
            // The insets are returned unchanged, so other views still receive them.
            insets
        }
        binding.fabAddContact.setOnClickListener {
            AddContactSheetFragment().show(childFragmentManager, "add_contact")
        }

        (activity as? HomeActivity)?.loadAllContacts()

        binding.swipeRefresh.setOnRefreshListener {
            (activity as? HomeActivity)?.triggerRefresh()
            // The spinner is cleared as soon as the refresh is requested, not when the new data
            // arrives.
            binding.swipeRefresh.isRefreshing = false
        }

        viewModel.contactCategories.observe(viewLifecycleOwner) { cats ->
            rebuildPager(cats)
        }

        // Parsed once, then pushed to every tab. The empty view depends on the raw list, not on
        // what a tab's filter leaves.
        viewModel.contacts.observe(viewLifecycleOwner) { contacts ->
            allContacts = ContactListParser.fromList(contacts)
            pagerAdapter.updateContacts(allContacts)
            binding.emptyView.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
            // Hidden on the first emission, even an empty one.
            binding.loadingView.visibility = View.GONE
        }
    }

    /**
     * The lambda captures this pages list, so it must be the same list the adapter was built from.
     */
    private fun attachMediator(pages: List<TabPage>) {
        mediator?.detach()
        mediator = TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, pos ->
            tab.text = pages[pos].label
        }.also { it.attach() }
    }

    private fun rebuildPager(cats: List<sh.sar.basedbank.api.models.BankContactCategory>) {
        // Page 0 is always "All" with a null category id; categories follow in the order received.
        val pages = mutableListOf(TabPage(null, getString(R.string.contacts_tab_all)))
        for (cat in cats) pages.add(TabPage(cat.id, cat.categoryName))

        val selected = binding.viewPager.currentItem
        pagerAdapter = ContactsPagerAdapter(pages)
        binding.viewPager.adapter = pagerAdapter
        // Example: with tab 3 selected and the categories shrunk to one, the pages number 2 and
        // the selection is clamped to 1.
        binding.viewPager.setCurrentItem(selected.coerceIn(0, pages.size-1), false)
        // The mediator is bound to a particular adapter and page list; the old one is detached
        // first so it stops labelling tabs from a stale list. Attached after the page is set, it
        // selects that page's tab: set later, during a tab's scroll, the page moved without it.
        attachMediator(pages)
    }

    private fun showDetails(contact: ContactDisplay) {
        // Guards against a double tap opening two detail sheets.
        if (childFragmentManager.findFragmentByTag("contact_details") != null) return
        ContactDetailsSheetFragment.newInstance(contact)
            .show(childFragmentManager, "contact_details")
    }

    internal fun openTransfer(contact: ContactDisplay) {
        // The host must be HomeActivity: the cast below throws otherwise.
        val fragment = TransferFragment.newInstance(
            accountNumber = contact.accountNumber,
            name = contact.name,
            bank = contact.transferSubtitle,
            bankColor = contact.bankColor,
            imageBase64 = contact.imageHash
        )
        (requireActivity() as HomeActivity).showWithBackStack(fragment)
    }

    internal fun confirmDelete(contact: ContactDisplay) {
        val ctx = requireContext()
        val ownerView = binding.root
        // Read from the theme through the root view, so the icon and the warning text share the
        // theme's error color.
        val errorColor = MaterialColors.getColor(ownerView, com.google.android.material.R.attr.colorError)
        // mutate() stops the tint from changing other drawables loaded from the same resource.
        val deleteIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_delete)?.mutate()?.apply {
            setTint(errorColor)
        }

        val message = getString(R.string.contact_delete_message, contact.name)
        val spannable = SpannableStringBuilder(message)
        // Bolds only the first occurrence; if the formatted string does not contain the name, no
        // bold is applied.
        val nameStart = message.indexOf(contact.name)
        if (nameStart >= 0) {
            spannable.setSpan(
                android.text.style.StyleSpan(Typeface.BOLD),
                nameStart, nameStart + contact.name.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The message ends up as the formatted sentence, the account number on the next line, a
        // blank line, and then the warning.
        spannable.append("\n").append(contact.accountNumber)
        spannable.append("\n\n")
        // Captured after the appends, so the color span covers just the warning. Example: a
        // 40-char sentence plus a 12-digit account and three newlines starts it at 55.
        val warnStart = spannable.length
        spannable.append(getString(R.string.contact_delete_warning))
        spannable.setSpan(
            ForegroundColorSpan(errorColor),
            warnStart, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Only the positive button deletes; the negative button has no listener and just
        // dismisses.
        MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_BasedBank_DestructiveDialog)
            .setIcon(deleteIcon)
            .setTitle(R.string.contact_delete_title)
            .setMessage(spannable)
            .setPositiveButton(R.string.contact_delete) { _, _ -> deleteContact(contact) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun deleteContact(contact: ContactDisplay) {
        // Tied to the view's lifecycle, so the job is cancelled if the view is destroyed
        // mid-delete. The code after withContext runs back on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            val success = withContext(kotlinx.coroutines.Dispatchers.IO) {
                ContactManager.delete(contact, app)
            }
            if (success) {
                android.widget.Toast.makeText(requireContext(),
                    R.string.contact_deleted, android.widget.Toast.LENGTH_SHORT).show()
                // Runs only on success, so a failed delete leaves the list and the caches
                // untouched.
                removeFromViewModel(contact)
            } else {
                android.widget.Toast.makeText(requireContext(),
                    R.string.contact_delete_failed, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun removeFromViewModel(contact: ContactDisplay) {
        // Contacts are matched by benefNo against the display id. With no list loaded yet, nothing
        // is removed.
        val current = viewModel.contacts.value ?: return
        val updated = current.filter { it.benefNo != contact.id }
        // Setting the value fires the contacts observer, which re-parses the list and refreshes
        // every tab.
        viewModel.contacts.value = updated

        // Update cache: grouped before the removal, so a login whose last contact went is saved empty
        if (contact.network == TransferNetwork.BML) {
            // Saved per profile, and blank profile ids are skipped. Example: profiles A (3
            // contacts, one deleted) and B (2) save 2 and 2.
            current.filter { it.benefCategoryId == "BML" }
                .groupBy { it.profileId }
                .forEach { (profileId, contacts) ->
                    if (profileId.isNotBlank()) ContactsCache.saveBml(requireContext(), profileId, contacts.filter { it.benefNo != contact.id })
                }
        } else {
            // Every remaining non-BML contact is saved together with the current categories.
            ContactsCache.save(requireContext(),
                updated.filter { it.benefCategoryId != "BML" },
                viewModel.contactCategories.value ?: emptyList())
        }
    }

    private fun fetchImage(hash: String) {
        // A hash already in pendingHashes is skipped, so a row rebound many times asks for its
        // image once. It is removed when there is no session yet or the fetch throws, so a null
        // result or undecodable bytes are never asked for again.
        if (!pendingHashes.add(hash)) return
        val ctx = requireContext()
        // Try disk cache first
        ContactImageCache.load(ctx, hash)?.let {
            view?.post { pagerAdapter.updateImage(hash, it) }
            return
        }
        // Without a session the hash is released, so a later rebind can try again.
        val s = session ?: run { pendingHashes.remove(hash); return }
        val client = MibContactsClient()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val b64 = client.fetchProfileImageBase64(s, hash) ?: return@launch
                val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
                val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
                // Written to disk before the UI update, so later requests for this hash are served
                // by the disk check above.
                ContactImageCache.save(requireContext(), hash, bmp)
                // Adapters are only touched on the main thread.
                withContext(Dispatchers.Main) { pagerAdapter.updateImage(hash, bmp) }
            } catch (_: Exception) {
                pendingHashes.remove(hash)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.nav_contacts)
    }

    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    /**
     * A null categoryId marks the "All" tab.
     */
    private data class TabPage(val categoryId: String?, val label: String)

    // Pager: one RecyclerView per tab, each with its own adapter
    private inner class ContactsPagerAdapter(val pages: List<TabPage>) :
        RecyclerView.Adapter<ContactsPagerAdapter.PageHolder>() {

        inner class PageHolder(val rv: RecyclerView) : RecyclerView.ViewHolder(rv)

        private val density get() = resources.displayMetrics.density
        /**
         * Built eagerly, one per page and in page order, each seeded with the current search and
         * contacts; updateSearch and onCreateViewHolder rely on this index matching pages.
         */
        val contactAdapters: List<ContactsAdapter> = pages.map { page ->
            ContactsAdapter(
                imageCache = sharedImageCache,
                onFetchImage = { hash -> fetchImage(hash) },
                onClick = { contact -> showDetails(contact) },
                onPay = { contact -> openTransfer(contact) }
            ).also {
                it.setFilter(page.categoryId, currentSearch)
                it.updateContacts(allContacts)
            }
        }

        fun updateContacts(contacts: List<ContactDisplay>) {
            contactAdapters.forEach { it.updateContacts(contacts) }
        }

        fun updateSearch(search: String) {
            pages.forEachIndexed { i, page ->
                contactAdapters[i].setFilter(page.categoryId, search)
            }
        }

        fun updateImage(hash: String, bitmap: Bitmap) {
            contactAdapters.forEach { it.updateImage(hash, bitmap) }
        }

        override fun getItemCount() = pages.size
        /**
         * Each page gets its own view type, so RecyclerView never reuses one page's holder for
         * another, and onCreateViewHolder uses it as the page index.
         */
        override fun getItemViewType(position: Int) = position

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val rv = RecyclerView(parent.context).apply {
                layoutManager = LinearLayoutManager(context)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                clipToPadding = false
                // Adds 4dp above the first row and 65dp below the last; with clipToPadding off,
                // rows still draw into the padding while scrolling.
                setPadding(0, (4 * density).toInt(), 0, (65 * density).toInt())
                adapter = contactAdapters[viewType]
            }
            return PageHolder(rv)
        }

        /**
         * Nothing to bind: each page's adapter is set once, when its RecyclerView is created.
         */
        override fun onBindViewHolder(holder: PageHolder, position: Int) { /* adapter already attached */ }
    }
}
