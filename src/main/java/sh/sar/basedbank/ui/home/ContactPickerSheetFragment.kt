/*
 * Shows a bottom sheet for choosing a transfer recipient from recent picks, the user's own
 * accounts and cards, all saved contacts or a single contact category. The choice goes back as a
 * fragment result under REQUEST_KEY, and the sheet then dismisses. A ViewPager holds one
 * RecyclerView page per tab. Each page owns a ContactPickerAdapter whose list buildPageItems
 * rebuilds from the view model's LiveData, the search text and the source account passed in the
 * arguments. Rows that cannot receive from that source carry an inactiveReason. Images load lazily
 * through fetchImage, and pendingHashes stops the same hash being fetched twice at once.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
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
import sh.sar.basedbank.api.mib.MibContactsClient
import sh.sar.basedbank.api.mib.MibSession
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.databinding.SheetContactPickerBinding
import sh.sar.basedbank.util.AccountListParser
import sh.sar.basedbank.util.ProfileImageStore
import sh.sar.basedbank.util.RecentsCache
import sh.sar.basedbank.util.bmlapi.BmlCardParser

/**
 * Create it through newInstance so that ARG_FROM_ACCOUNT is set; without that argument the sheet
 * behaves as if there were no source account.
 */
class ContactPickerSheetFragment : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: SheetContactPickerBinding? = null
    private val binding get() = _binding!!
    private val viewModel: HomeViewModel by activityViewModels()

    private lateinit var pagerAdapter: PickerPagerAdapter
    private var mediator: TabLayoutMediator? = null
    // Changed from the IO jobs as well as the main thread.
    private val pendingHashes: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
    /**
     * The same map instance is handed to every page's ContactPickerAdapter, including adapters
     * created after the category list changes.
     */
    private val sharedImageCache = mutableMapOf<String, android.graphics.Bitmap>()
    /**
     * Image hashes seen on Recents and own-account rows, plus their "local:" keys. fetchImage uses
     * membership in this set to choose which MIB call fetches a hash, and nothing ever removes
     * entries.
     */
    private val profileImageHashes = mutableSetOf<String>()
    /**
     * requireActivity throws if the fragment is detached, so app and session are only valid while
     * attached.
     */
    private val app get() = requireActivity().application as BasedBankApp
    /**
     * Can be null when no MIB session exists; fetchImage then releases the hash and skips the
     * network fetch.
     */
    private val session get() = app.anyMibSession()

    /**
     * Empty when the argument is missing, so no account matches it and every source-based check in
     * buildPageItems is skipped.
     */
    private var fromAccountNumber: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetContactPickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fromAccountNumber = arguments?.getString(ARG_FROM_ACCOUNT) ?: ""

        // These first three tabs are shown before any categories arrive, and the category observer
        // rebuilds them in the same order, so All always sits at index 2.
        val defaultTabs = listOf(
            TabDef(RECENTS_TAG, getString(R.string.contacts_tab_recents)),
            TabDef(MY_ACCOUNTS_TAG, getString(R.string.transfer_my_accounts)),
            TabDef(null, getString(R.string.contacts_tab_all)),
        )
        pagerAdapter = PickerPagerAdapter(defaultTabs)
        binding.viewPager.adapter = pagerAdapter
        // Keeps one neighbouring page bound, so a swipe shows an already-built list.
        binding.viewPager.offscreenPageLimit = 1
        attachMediator(defaultTabs)

        // Re-filter all pages when search text changes
        binding.etSheetSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every keystroke rebuilds every page, and each rebuild reruns the filters in
            // buildPageItems.
            override fun afterTextChanged(s: Editable?) { pagerAdapter.rebuildAll() }
        })

        // Auto-switch to "All" tab when user taps the search box
        binding.etSheetSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The All tab is the only one with a null tag; switching to it lets the search
                // cover every contact.
                val allIdx = pagerAdapter.pages.indexOfFirst { it.tag == null }
                if (allIdx >= 0) binding.viewPager.setCurrentItem(allIdx, true)
            }
        }

        // The pager adapter is replaced rather than updated, so the old page adapters and their
        // lists are dropped. The mediator must be reattached because it is bound to the adapter it
        // was built with.
        viewModel.contactCategories.observe(viewLifecycleOwner) { cats ->
            val newTabs = buildList {
                add(TabDef(RECENTS_TAG, getString(R.string.contacts_tab_recents)))
                add(TabDef(MY_ACCOUNTS_TAG, getString(R.string.transfer_my_accounts)))
                add(TabDef(null, getString(R.string.contacts_tab_all)))
                cats.forEach { cat -> add(TabDef(cat.id, cat.categoryName)) }
            }
            val currentPos = binding.viewPager.currentItem
            pagerAdapter = PickerPagerAdapter(newTabs)
            binding.viewPager.adapter = pagerAdapter
            attachMediator(newTabs)
            // The tab count is at least 3, so the range is valid. For example, if the user was on
            // page 5 and the categories shrink to one, newTabs has 4 entries and the position
            // clamps to 3.
            binding.viewPager.setCurrentItem(currentPos.coerceIn(0, newTabs.size - 1), false)
        }

        // Any change to contacts, accounts or the hide-amounts flag rebuilds all pages, because
        // each page may show balances, names or inactive reasons derived from them.
        viewModel.contacts.observe(viewLifecycleOwner) { pagerAdapter.rebuildAll() }
        viewModel.accounts.observe(viewLifecycleOwner) { pagerAdapter.rebuildAll() }
        viewModel.hideAmounts.observe(viewLifecycleOwner) { pagerAdapter.rebuildAll() }

        (activity as? HomeActivity)?.loadAllContacts()
    }

    /**
     * Detaches the previous mediator first so that the old pairing stops driving the tab strip;
     * tab labels come from the tabs list captured here.
     */
    private fun attachMediator(tabs: List<TabDef>) {
        mediator?.detach()
        mediator = TabLayoutMediator(binding.sheetCategoryTabs, binding.viewPager) { tab, pos ->
            tab.text = tabs[pos].label
        }.also { it.attach() }
    }

    /**
     * Builds the result bundle from the chosen account number. QR prefixes are checked first, then
     * own accounts before contacts, so a number that matches both an own account and a contact is
     * labelled as the own account. Unknown numbers get the grey fallback with the raw number as
     * subtitle.
     */
    private fun handlePickerSelection(accountNumber: String, label: String) {
        val contacts = viewModel.contacts.value ?: emptyList()
        val accounts = viewModel.accounts.value ?: emptyList()
        val contact  = contacts.find { it.benefAccount == accountNumber }
        val myAcc    = accounts.find { it.accountNumber == accountNumber }
        val result = bundleOf(KEY_ACCOUNT_NUMBER to accountNumber, KEY_LABEL to label)
        when {
            accountNumber.startsWith("bmlqr:")     -> {
                result.putString(KEY_SUBTITLE, "BML QR Merchant")
                result.putString(KEY_COLOR,    "#0066A1")
            }
            accountNumber.startsWith("mfaisaqr:") -> {
                result.putString(KEY_SUBTITLE, "M-Faisa QR Merchant")
                result.putString(KEY_COLOR,    "#ED1C24")
            }
            myAcc != null           -> {
                result.putString(KEY_SUBTITLE, "${myAcc.accountNumber} · ${myAcc.currencyName} ${myAcc.availableBalance}")
                result.putString(KEY_COLOR,    "#FE860E")
            }
            contact != null         -> {
                result.putString(KEY_SUBTITLE, "${contact.benefBankName} · ${contact.benefAccount}")
                result.putString(KEY_COLOR,    contact.bankColor)
                // Only contact results carry an image hash; the bundle omits the key when the
                // contact has no hash.
                contact.customerImgHash?.let { result.putString(KEY_IMAGE_HASH, it) }
            }
            else                    -> {
                result.putString(KEY_SUBTITLE, accountNumber)
                result.putString(KEY_COLOR,    "#607D8B")
            }
        }
        // The result is posted before dismiss, so a listener registered for REQUEST_KEY receives
        // it even though the sheet closes right away.
        setFragmentResult(REQUEST_KEY, result)
        dismiss()
    }

    /**
     * Produces one page's rows from the current state for the given tab tag: RECENTS_TAG,
     * MY_ACCOUNTS_TAG, null for All, or a category id.
     */
    private fun buildPageItems(tabTag: String?): List<ContactPickerAdapter.PickerItem> {
        val query     = binding.etSheetSearch.text?.toString()?.trim() ?: ""
        val hideAmts  = viewModel.hideAmounts.value ?: false
        val items     = mutableListOf<ContactPickerAdapter.PickerItem>()
        val allAccounts = viewModel.accounts.value ?: emptyList()
        val allContacts = viewModel.contacts.value ?: emptyList()
        // If the source account is not found, fromCurrency is empty, so currencyMismatchReason
        // returns null; fromIsBmlCard is false and mfaisaNoRecipientReason is null.
        val fromAcc = allAccounts.find { it.accountNumber == fromAccountNumber }
        val fromCurrency = fromAcc?.currencyName ?: ""
        val fromLoginTag = fromAcc?.loginTag ?: ""
        val fromIsBmlCard = fromAcc != null && (
                fromAcc.profileType == "BML_PREPAID" ||
                fromAcc.profileType == "BML_CREDIT" ||
                fromAcc.profileType == "BML_DEBIT")
        // When sending from an M-Faisa account, only M-Faisa recipients stay selectable.
        val mfaisaNoRecipientReason: String? = if (fromAcc?.bank == "MFAISA")
            "Unsupported recipient from M-Faisa" else null

        // Names match case-insensitively and account numbers as case-sensitive substrings. When
        // the source is M-Faisa, only recents whose bank is MFAISA stay selectable.
        if (tabTag == RECENTS_TAG) {
            var recents = RecentsCache.load(requireContext())
            if (query.isNotBlank()) {
                recents = recents.filter {
                    it.displayName.contains(query, true) || it.accountNumber.contains(query)
                }
            }
            recents.forEach { pick ->
                if (pick.isProfileImage) pick.imageHash?.let { profileImageHashes.add(it) }
                items += ContactPickerAdapter.PickerItem.Row(
                    accountNumber = pick.accountNumber,
                    displayName          = pick.displayName,
                    subtitle      = pick.subtitle,
                    colorHex     = pick.colorHex,
                    isSameAsFrom        = pick.accountNumber == fromAccountNumber,
                    imageHash     = pick.imageHash,
                    inactiveReason = if (pick.bank == "MFAISA") null else mfaisaNoRecipientReason,
                )
            }
        } else if (tabTag == MY_ACCOUNTS_TAG) {
            // Deposits and cards are split by profileType, using the same three BML card types as
            // fromIsBmlCard.
            var deposits = allAccounts.filter {
                it.profileType != "BML_PREPAID" && it.profileType != "BML_CREDIT" && it.profileType != "BML_DEBIT"
            }
            var cards = allAccounts.filter {
                it.profileType == "BML_PREPAID" || it.profileType == "BML_CREDIT" || it.profileType == "BML_DEBIT"
            }
            if (query.isNotBlank()) {
                deposits = deposits.filter {
                    it.accountBriefName.contains(query, true) || it.accountNumber.contains(query)
                }
            }
            // The header is added only when at least one deposit survives the search filter.
            if (deposits.isNotEmpty()) {
                items += ContactPickerAdapter.PickerItem.Header(getString(R.string.accounts))
                deposits.forEach { acc ->
                    acc.profileImageHash?.let { profileImageHashes.add(it) }
                    val isFrom = acc.accountNumber == fromAccountNumber
                    val parsed = AccountListParser.from(acc)
                    // Falls back to "currency balance" when AccountListParser cannot parse the
                    // account.
                    val balance = parsed?.balance ?: "${acc.currencyName} ${acc.availableBalance}"
                    val displayedBalance = if (hideAmts) maskAmount(balance) else balance
                    val bankIcon: Int? = when (acc.bank) {
                        "FAHIPAY" -> R.drawable.fahipay_logo
                        "BML"     -> R.drawable.bml_logo_vector
                        "MIB"     -> R.drawable.mib_logo
                        else -> null
                    }
                    // The local key is registered with its "local:" prefix so that fetchImage
                    // recognises it. The server hash still wins in imgRef when both exist.
                    val localKey = localImageKeyFor(acc)
                    if (localKey != null) profileImageHashes.add("local:$localKey")
                    val imgRef = acc.profileImageHash ?: localKey?.let { "local:$it" }
                    items += ContactPickerAdapter.PickerItem.Row(
                        accountNumber = acc.accountNumber,
                        displayName          = acc.accountBriefName,
                        subtitle      = acc.accountNumber,
                        colorHex     = "#FE860E",
                        isSameAsFrom        = isFrom,
                        imageHash     = imgRef,
                        balance   = displayedBalance,
                        bankLogoRes   = bankIcon,
                        inactiveReason = when {
                            // Checks run in order: the source row is never inactive; an M-Faisa
                            // source blocks non-M-Faisa accounts; a card source only allows
                            // accounts with the same loginTag; otherwise only MVR to USD is
                            // blocked.
                            isFrom -> null
                            mfaisaNoRecipientReason != null && acc.bank != "MFAISA" -> mfaisaNoRecipientReason
                            fromIsBmlCard && acc.loginTag != fromLoginTag -> "Cards can only be used within the same BML account"
                            else -> currencyMismatchReason(fromCurrency, acc.currencyName)
                        },
                    )
                }
            }
            if (query.isNotBlank()) {
                cards = cards.filter {
                    it.accountBriefName.contains(query, true) || it.accountNumber.contains(query)
                }
            }
            if (cards.isNotEmpty()) {
                items += ContactPickerAdapter.PickerItem.Header(getString(R.string.cards))
                cards.forEach { acc ->
                    acc.profileImageHash?.let { profileImageHashes.add(it) }
                    val isFrom = acc.accountNumber == fromAccountNumber
                    // Inactive cards stay listed but show their status text as the reason they
                    // cannot be picked.
                    val isActive = acc.statusDesc.equals("Active", ignoreCase = true)
                    // Debit cards show no balance
                    val rawBalance = if (acc.profileType == "BML_DEBIT") null
                        else AccountListParser.from(acc)?.balance ?: "${acc.currencyName} ${acc.availableBalance}"
                    // Null for debit cards, so no balance and no mask are shown.
                    val balance = rawBalance?.let { if (hideAmts) maskAmount(it) else it }
                    // Cards whose network icon cannot be resolved show the BML logo.
                    val networkIcon = BmlCardParser.cardNetworkIcon(acc) ?: R.drawable.bml_logo_vector
                    val localKey = localImageKeyFor(acc)
                    if (localKey != null) profileImageHashes.add("local:$localKey")
                    val imgRef = acc.profileImageHash ?: localKey?.let { "local:$it" }
                    items += ContactPickerAdapter.PickerItem.Row(
                        accountNumber = acc.accountNumber,
                        displayName          = acc.accountBriefName,
                        subtitle      = acc.accountNumber,
                        colorHex     = "#FE860E",
                        isSameAsFrom        = isFrom,
                        imageHash     = imgRef,
                        balance   = balance,
                        bankLogoRes   = networkIcon,
                        inactiveReason = when {
                            // Unlike deposits, an M-Faisa source blocks every card regardless of
                            // the card's bank, and the inactive-status check comes before the
                            // login-tag check.
                            isFrom -> null
                            mfaisaNoRecipientReason != null -> mfaisaNoRecipientReason
                            !isActive -> acc.statusDesc
                            // With a source, any card whose login tag differs from the source
                            // account's tag is blocked, including cases where the source is not a card.
                            fromAcc != null && acc.loginTag != fromLoginTag -> "Cards can only be used within the same BML account"
                            else -> currencyMismatchReason(fromCurrency, acc.currencyName)
                        },
                    )
                }
            }
        } else {
            // "All" (null) or category-specific tab
            items += allContacts
                .filter { c ->
                    (tabTag == null || c.benefCategoryId == tabTag) &&
                    (query.isBlank() ||
                     c.benefNickName.contains(query, true) ||
                     c.benefName.contains(query, true) ||
                     c.benefAccount.contains(query))
                }
                .map { c ->
                    ContactPickerAdapter.PickerItem.Row(
                        accountNumber  = c.benefAccount,
                        displayName           = c.benefNickName,
                        subtitle       = "${c.benefBankName} · ${c.benefAccount}",
                        colorHex      = c.bankColor,
                        isSameAsFrom         = c.benefAccount == fromAccountNumber,
                        imageHash      = c.customerImgHash,
                        inactiveReason = mfaisaNoRecipientReason
                            ?: currencyMismatchReason(fromCurrency, c.transferCyDesc),
                    )
                }
        }
        // Headers appear only on the My accounts page; the other pages return plain rows.
        return items
    }

    // Returns a human-readable reason when from/to currencies are a disallowed mix, null otherwise.
    private fun currencyMismatchReason(fromCurrency: String?, toCurrency: String?): String? =
        if (fromCurrency == "MVR" && toCurrency == "USD") "Cannot transfer from MVR to USD account" else null

    /**
     * Returns the ProfileImageStore key for a locally stored profile image, or null for blank ids
     * and for banks other than BML and FAHIPAY.
     */
    private fun localImageKeyFor(acc: BankAccount): String? = when (acc.bank) {
        "BML"     -> acc.profileId.takeIf { it.isNotBlank() }?.let { ProfileImageStore.bmlKey(it) }
        "FAHIPAY" -> ProfileImageStore.loginIdFromTag(acc.loginTag).takeIf { it.isNotBlank() }
            ?.let { ProfileImageStore.fahipayKey(it) }
        else      -> null
    }

    /**
     * Passed to every page adapter and called for a row's image hash. A hash stays in
     * pendingHashes after a successful load, so it is not fetched again while this fragment lives.
     * Failures release it so a later call can retry.
     */
    private fun fetchImage(hash: String) {
        if (!pendingHashes.add(hash)) return   // Set.add returns false if already present
        if (hash.startsWith("local:")) {
            val key = hash.removePrefix("local:")
            // Local images load from ProfileImageStore on the IO dispatcher; a missing file
            // releases the hash.
            lifecycleScope.launch(Dispatchers.IO) {
                val bitmap = ProfileImageStore.load(requireContext(), key) ?: run {
                    pendingHashes.remove(hash); return@launch
                }
                // Adapters are touched only on the main thread.
                withContext(Dispatchers.Main) { pagerAdapter.updateImage(hash, bitmap) }
            }
            return
        }
        // Without a session yet the hash is released, so a later bind fetches it.
        val sess = session ?: run { pendingHashes.remove(hash); return }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Hashes seen on Recents or own-account rows go through anyMibFlow's
                // fetchProfileImage, and other hashes through MibContactsClient. A null result
                // ends the job without decoding.
                val b64 = if (hash in profileImageHashes) {
                    (app.anyMibFlow())?.fetchProfileImage(sess, hash)
                } else {
                    MibContactsClient().fetchProfileImageBase64(sess, hash)
                } ?: return@launch
                // Malformed base64 throws here, and the catch below releases the hash.
                val bytes  = Base64.decode(b64, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, and the job then
                // stops.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
                withContext(Dispatchers.Main) { pagerAdapter.updateImage(hash, bitmap) }
            } catch (_: Exception) {
                pendingHashes.remove(hash)
            }
        }
    }

    /**
     * Keeps the text before the first space, usually the currency, or the whole string if there is
     * no space. For example, "MVR 1,234.00" becomes "MVR ••••••".
     */
    private fun maskAmount(formatted: String): String {
        val prefix = formatted.substringBefore(' ', formatted)
        return "$prefix ••••••"
    }

    /**
     * Clears the binding so the destroyed view hierarchy is not held; the sheet's fragment
     * instance can outlive its view.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    /**
     * A null tag marks the All tab; RECENTS_TAG and MY_ACCOUNTS_TAG mark the fixed tabs; any other
     * tag is a contact category id.
     */
    private data class TabDef(val tag: String?, val label: String)

    // Each page has its own ContactPickerAdapter; the view type is the page index so every page binds its own adapter
    private inner class PickerPagerAdapter(val pages: List<TabDef>) :
        RecyclerView.Adapter<PickerPagerAdapter.PageHolder>() {

        /**
         * One ContactPickerAdapter per page, built once per pager adapter. The last callback
         * returns true only on the Recents page, where it shows a menu anchored to the given view
         * that removes that entry from RecentsCache.
         */
        private val pageAdapters = pages.mapIndexed { index, tab ->
            ContactPickerAdapter(
                sharedImageCache,
                { accNum, label -> handlePickerSelection(accNum, label) },
                {},
                ::fetchImage,
                { accNum, anchor ->
                    if (tab.tag == RECENTS_TAG) {
                        val popup = PopupMenu(requireContext(), anchor)
                        popup.menu.add(getString(R.string.recents_remove))
                        popup.setOnMenuItemClickListener {
                            RecentsCache.remove(requireContext(), accNum)
                            rebuildPage(index)   // only this tab changes
                            true
                        }
                        popup.show()
                        true
                    } else false
                },
            )
        }

        /**
         * Rebuilds each page in order; it is called on search, on LiveData changes and, through
         * rebuildPage, on bind.
         */
        fun rebuildAll() { pages.indices.forEach { rebuildPage(it) } }
        fun rebuildPage(pos: Int) { pageAdapters[pos].submitList(buildPageItems(pages[pos].tag)) }
        /**
         * Every page receives the bitmap, because the same hash can appear on several tabs.
         */
        fun updateImage(hash: String, bitmap: Bitmap) { pageAdapters.forEach { it.updateImage(hash, bitmap) } }

        override fun getItemCount() = pages.size
        /**
         * Using the position as the view type gives each page its own view holder. A RecyclerView
         * built for one page's adapter is therefore never rebound to another page.
         */
        override fun getItemViewType(position: Int) = position

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val rv = RecyclerView(parent.context).apply {
                layoutManager = LinearLayoutManager(context)
                layoutParams  = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                clipToPadding = false
                // 24dp of bottom space converted to pixels: at density 2.0 that is 48px.
                // clipToPadding=false lets the rows scroll through that space.
                val bottomPad = (24 * resources.displayMetrics.density).toInt()
                setPadding(0, 0, 0, bottomPad)
                adapter = pageAdapters[viewType]
            }
            return PageHolder(rv)
        }

        /**
         * Binding a page rebuilds its list, so a page shows fresh data whenever it is bound.
         */
        override fun onBindViewHolder(holder: PageHolder, position: Int) { rebuildPage(position) }
        inner class PageHolder(val rv: RecyclerView) : RecyclerView.ViewHolder(rv)
    }

    companion object {
        /**
         * Result bundle keys, shared with whoever listens for REQUEST_KEY.
         */
        const val REQUEST_KEY       = "contact_picker"
        const val KEY_ACCOUNT_NUMBER = "accountNumber"
        const val KEY_LABEL          = "label"
        const val KEY_SUBTITLE       = "subtitle"
        const val KEY_COLOR          = "color"
        const val KEY_IMAGE_HASH     = "imageHash"
        private const val ARG_FROM_ACCOUNT = "fromAccount"
        /**
         * These tags must differ from every category id; a category with the same id would be
         * built as the Recents or My accounts page.
         */
        private const val RECENTS_TAG    = "__recents__"
        private const val MY_ACCOUNTS_TAG = "__my_accounts__"

        /**
         * The source account number is stored in the arguments, which the fragment framework
         * restores when the sheet is recreated.
         */
        fun newInstance(fromAccountNumber: String) = ContactPickerSheetFragment().apply {
            arguments = bundleOf(ARG_FROM_ACCOUNT to fromAccountNumber)
        }
    }
}
