/*
 * Hosts every home screen and drives its data. onCreate checks the lock, applies the navigation
 * mode, seeds HomeViewModel from the disk caches, routes the launch intent, then starts a refresh
 * and launches keepMibSessionsAlive. Refresh results are merged into the view model and saved back
 * to the caches, with MIB calls run under the app's mibMutex. Screens change through navigateTo,
 * which clears the back stack, or showWithBackStack, which pushes; checkNavItem keeps drawer,
 * bottom bar and circular slots on the same selection. The autolock timer is rearmed by
 * interaction and resume and torn down on pause and destroy.
 */
package sh.sar.basedbank.ui.home

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationBarView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.LockActivity
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlAccountClient
import sh.sar.basedbank.api.bml.BmlActivationResult
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.bml.AuthExpiredException
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.mib.MibCardsClient
import sh.sar.basedbank.api.mib.MibContactsClient
import sh.sar.basedbank.api.mib.MibFinancingClient
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.mib.MibSession
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.api.models.BankContactCategory
import sh.sar.basedbank.databinding.ActivityHomeBinding
import sh.sar.basedbank.databinding.ItemNavSlotBinding
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CardsCache
import sh.sar.basedbank.util.ContactsCache
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.FinancingCache
import sh.sar.basedbank.util.ForeignLimitsCache
import sh.sar.basedbank.util.PaymvQrParser
import sh.sar.basedbank.util.SecurityPrefs
import sh.sar.basedbank.util.ThemeHelper

/**
 * The shell every home screen lives in: toolbar, refresh bar, connectivity banner, one fragment
 * container and the navigation the user chose (drawer, bottom bar or circular slots). It owns the
 * shared HomeViewModel and the refresh, relogin and autolock work the screens ask for.
 */
class HomeActivity : AppCompatActivity() {

    val viewModel: HomeViewModel by viewModels()
    lateinit var binding: ActivityHomeBinding

    /**
     * The application object holds the sessions, login flows, profile maps, account lists and
     * mibMutex that the methods below read and write.
     */
    private val app get() = application as BasedBankApp
    /**
     * Holds the nav mode, label visibility, the bottom_nav flag, the autolock seconds and the
     * screenshot setting read here.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("prefs", MODE_PRIVATE) }
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Kept so triggerRefresh can skip while one runs and relogin can cancel it.
     */
    private var refreshJob: Job? = null
    /**
     * Each MIB login's latest deal list, keyed by login id; held only in memory, so after a
     * restart the view model starts from FinancingCache.
     */
    private val financingByLogin = mutableMapOf<String, List<sh.sar.basedbank.api.mib.MibFinanceDeal>>()

    // Autolock: after the idle time a warning counts down, then the app locks.
    private val idleHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while the warning shows; onUserInteraction checks it so touches during the warning
     * do not restart the idle timer.
     */
    private var autolockDialog: AlertDialog? = null
    private var autolockCountdown: AutolockCountdown? = null
    /**
     * Both runnables are fields so removeCallbacks can find the same instances that were posted.
     */
    private val showAutolockWarning = Runnable { showAutolockWarning() }
    private val lockNow = Runnable { lock() }

    companion object {
        /** Seconds of inactivity before the autolock warning; written by the security settings. */
        const val PREF_AUTOLOCK_SECONDS = "autolock_seconds"
        const val DEFAULT_AUTOLOCK_SECONDS = 60
        /**
         * The warning lasts 10 seconds before the lock, and the dialog message shows it as 10.
         */
        private const val AUTOLOCK_WARNING_MS = 10_000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.applyAccent(this)
        super.onCreate(savedInstanceState)
        // Reached without unlocking (e.g. an old task restored): the lock screen comes first.
        if (CredentialStore(this).loadSecurityHash() != null && !app.isUnlocked) {
            // Inside apply, intent is this activity's launch intent, so its extras such as a
            // shared QR or a destination reach the lock screen and are not lost.
            startActivity(Intent(this, LockActivity::class.java).apply { intent.extras?.let { putExtras(it) } })
            finish()
            return
        }
        // FLAG_SECURE blocks screenshots and hides the window in the recent apps preview when the
        // setting is on.
        if (prefs.getBoolean(SecurityPrefs.BLOCK_SCREENSHOTS, false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Drawer items always go through navigateTo, so each one replaces the stack.
        binding.navView.setNavigationItemSelectedListener { item -> navigateTo(item.itemId); true }
        // More is pushed on the back stack instead of replacing it, so back returns to the screen
        // under it.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            if (item.itemId == R.id.nav_more) showWithBackStackAndNav(MoreFragment(), R.id.nav_more)
            else navigateTo(item.itemId)
            true
        }
        // Needs the binding set up above; it also builds the drawer and bottom menus the listeners
        // act on.
        applyNavMode()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                // Order matters: the cards screen may consume back first, then an open drawer
                // closes, then pushed screens pop, then any other screen returns to the dashboard,
                // and only the dashboard exits.
                when {
                    (current as? CardsFragment)?.onBackPressed() == true -> Unit
                    binding.drawerLayout.isDrawerOpen(GravityCompat.START) -> binding.drawerLayout.closeDrawers()
                    supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
                    current !is DashboardFragment -> navigateTo(R.id.nav_home)
                    else -> finish()
                }
            }
        })

        // Cached data goes in before the intent is handled and the refresh starts, so the first
        // screen has something to show.
        loadCachedData()
        // Bank notifications, when switched on, poll while the app's sessions live.
        SettingsNotificationsFragment.applyPolling(this)
        // Skipped on recreation so the restored fragment stays instead of navigating again.
        if (savedInstanceState == null) handleExtras(intent)
        triggerRefresh()
        lifecycleScope.launch { keepMibSessionsAlive(this@HomeActivity) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to the running activity is routed the same way, whatever was on
        // screen.
        handleExtras(intent)
    }

    /** The extras MainActivity (or LockActivity on its behalf) puts on the intent. */
    private fun handleExtras(intent: Intent) {
        val dest = intent.getIntExtra("nav_destination", -1)
        val shared = intent.getStringExtra("share_qr_text")
        // A shared QR wins over any destination; auto-tap and auto-scan apply only with their own
        // destination, so auto_scan with nav_home just opens the dashboard.
        when {
            shared != null -> openScannedQr(shared)
            dest == R.id.nav_pay_with_card && intent.getBooleanExtra("auto_tap_mode", false) ->
                navigateTo(dest, CardsFragment.newInstanceWithAutoTapMode())
            dest == R.id.nav_transfer && intent.getBooleanExtra("auto_scan", false) ->
                navigateTo(dest, TransferFragment.newInstanceWithAutoScan())
            dest != -1 -> navigateTo(dest)
            else -> navigateTo(R.id.nav_home)
        }
    }

    /** A QR text from a shared image, routed as the dashboard routes a scan result. */
    private fun openScannedQr(text: String) {
        val bmlTarget = PaymvQrParser.bmlQrPayTarget(text)
        val paymv = PaymvQrParser.parse(text)
        // The BML QR format is checked first; a generic result without an account number counts as
        // invalid.
        when {
            bmlTarget != null -> navigateTo(R.id.nav_transfer, TransferFragment.newInstanceFromBmlQr(bmlTarget, null))
            // Without a merchant name the account number doubles as the display name.
            paymv?.accountNumber != null -> navigateTo(
                R.id.nav_transfer,
                TransferFragment.newInstanceFromQr(
                    paymv.accountNumber, paymv.merchantName ?: paymv.accountNumber, paymv.amount, paymv.purpose,
                    CredentialStore(this).getDefaultAccountNumber(),
                ),
            )
            else -> {
                Toast.makeText(this, R.string.transfer_qr_invalid, Toast.LENGTH_SHORT).show()
                navigateTo(R.id.nav_home)
            }
        }
    }

    /** The view model starts from what the caches hold, so the screens show data before the refresh. */
    private fun loadCachedData() {
        val store = CredentialStore(this)
        val cached = AccountCache.load(this) + AccountCache.loadBml(this, store.getBmlLoginIds()) +
            AccountCache.loadFahipay(this, store.getFahipayLoginIds()) + AccountCache.loadMfaisa(this, store.getMfaisaLoginIds())
        // Hidden profiles are filtered from the cache too, so switched-off accounts do not appear
        // before the refresh.
        viewModel.accounts.value = filterVisibleAccounts(cached)
        // An empty cached list leaves the cards value untouched, so the view model keeps its
        // loading state instead of showing no cards.
        CardsCache.load(this).takeIf { it.isNotEmpty() }?.let { viewModel.mibCards.value = it }
        viewModel.financing.value = FinancingCache.load(this)
        viewModel.bmlLoanDetails.value = FinancingCache.loadBmlLoans(this)
        viewModel.bmlLimits.value = ForeignLimitsCache.load(this)
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private fun fragmentFor(id: Int): Fragment = when (id) {
        // Any id not listed, nav_home included, gives the dashboard.
        R.id.nav_accounts -> AccountsFragment()
        R.id.nav_contacts -> ContactsFragment()
        R.id.nav_transfer -> TransferFragment()
        R.id.nav_pay_mv_qr -> PayMvQrFragment()
        R.id.nav_transfer_history -> TransferHistoryFragment()
        R.id.nav_finances -> FinancingFragment()
        R.id.nav_pay_with_card -> CardsFragment()
        R.id.nav_otp -> OtpFragment()
        R.id.nav_settings -> SettingsFragment()
        R.id.nav_more -> MoreFragment()
        else -> DashboardFragment()
    }

    /** Top-level destinations replace the whole stack; the activities list opens as a sheet over it. */
    fun navigateTo(id: Int, fragment: Fragment? = null) {
        // Only a plain nav_activities request opens the sheet; with an explicit fragment it is
        // placed like any other destination.
        if (id == R.id.nav_activities && fragment == null) {
            NotificationsSheetFragment().show(supportFragmentManager, "notifications")
            binding.drawerLayout.closeDrawers()
            return
        }
        // Popping every entry first makes the new screen the root, so back from it follows the
        // dashboard rule in the back callback.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment ?: fragmentFor(id))
            .commit()
        checkNavItem(id)
        binding.drawerLayout.closeDrawers()
    }

    /**
     * The current screen stays on the back stack; the nav selection is left as it was.
     */
    fun showWithBackStack(f: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, f)
            .addToBackStack(null)
            .commit()
    }

    fun showWithBackStackAndNav(f: Fragment, navId: Int) {
        showWithBackStack(f)
        checkNavItem(navId)
    }

    private fun checkNavItem(id: Int) {
        // The drawer and bottom menu do not hold every id, so findItem can be null; circular slots
        // match on the id kept in their tag.
        binding.navView.menu.findItem(id)?.isChecked = true
        binding.bottomNavigation.menu.findItem(id)?.let { if (!it.isChecked) it.isChecked = true }
        for (i in 0 until binding.circularNav.childCount) {
            val slot = binding.circularNav.getChildAt(i)
            slot.isSelected = slot.tag == id
        }
    }

    /**
     * Shows the navigation of the stored mode and keeps the legacy "bottom_nav" flag, which the
     * screens read for their insets, in step with it.
     */
    fun applyNavMode() {
        val mode = NavCustomization.getNavMode(prefs)
        prefs.edit().putBoolean("bottom_nav", mode == NavCustomization.NAV_MODE_BOTTOM).apply()
        val drawer = mode == NavCustomization.NAV_MODE_DRAWER
        // Outside drawer mode the drawer is locked closed so it cannot be swiped open.
        binding.drawerLayout.setDrawerLockMode(
            if (drawer) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        )
        // The old toggle's listener is removed first so repeated calls do not stack listeners.
        drawerToggle?.let { binding.drawerLayout.removeDrawerListener(it) }
        drawerToggle = if (drawer) {
            ActionBarDrawerToggle(this, binding.drawerLayout, binding.toolbar, R.string.drawer_open, R.string.drawer_close)
                .also { binding.drawerLayout.addDrawerListener(it); it.syncState() }
        } else {
            // Clearing the icon removes the drawer toggle's button from the toolbar.
            binding.toolbar.navigationIcon = null
            null
        }
        // The drawer, bottom bar and circular slots are rebuilt in every mode; only their
        // visibility depends on it.
        rebuildDrawer()
        rebuildBottomNav(prefs)
        binding.bottomNavigation.isVisible = mode == NavCustomization.NAV_MODE_BOTTOM
        binding.circularNav.isVisible = mode == NavCustomization.NAV_MODE_CIRCULAR
        // Runs after the slots are rebuilt, so the new slots get the label setting.
        applyNavLabelVisibility()
    }

    fun applyNavLabelVisibility() {
        val show = prefs.getBoolean("bottom_nav_show_labels", true)
        binding.bottomNavigation.labelVisibilityMode =
            if (show) NavigationBarView.LABEL_VISIBILITY_LABELED else NavigationBarView.LABEL_VISIBILITY_UNLABELED
        for (i in 0 until binding.circularNav.childCount) {
            // Circular slots are plain inflated views, so each label is shown or hidden one by
            // one.
            ItemNavSlotBinding.bind(binding.circularNav.getChildAt(i)).tvNavLabel.isVisible = show
        }
    }

    private fun rebuildDrawer() {
        val menu = binding.navView.menu
        // Cleared and refilled, so calling it again does not duplicate items.
        menu.clear()
        menu.add(Menu.NONE, R.id.nav_home, Menu.NONE, R.string.nav_dashboard).setIcon(R.drawable.ic_nav_accounts).isCheckable = true
        NavCustomization.ALL_SWAPPABLE.forEach {
            menu.add(Menu.NONE, it.id, Menu.NONE, it.titleRes).setIcon(it.iconRes).isCheckable = true
        }
    }

    /** Bottom bar: home, the three chosen slots and More; circular: the four chosen slots and More. */
    fun rebuildBottomNav(prefs: SharedPreferences) {
        val menu = binding.bottomNavigation.menu
        menu.clear()
        menu.add(Menu.NONE, R.id.nav_home, Menu.NONE, R.string.nav_dashboard).setIcon(R.drawable.ic_nav_accounts)
        // Saved slot ids with no matching swappable item are skipped.
        NavCustomization.getSlots(prefs).forEach { id ->
            NavCustomization.ALL_SWAPPABLE.firstOrNull { it.id == id }?.let {
                menu.add(Menu.NONE, it.id, Menu.NONE, it.titleRes).setIcon(it.iconRes)
            }
        }
        menu.add(Menu.NONE, R.id.nav_more, Menu.NONE, R.string.nav_more).setIcon(R.drawable.ic_nav_settings)

        // Old slots are removed before the new ones are inflated into the row.
        binding.circularNav.removeAllViews()
        val circular = NavCustomization.getCircularSlots(prefs).mapNotNull { id ->
            NavCustomization.ALL_SWAPPABLE.firstOrNull { it.id == id }?.let { Triple(it.id, it.iconRes, it.titleRes) }
        } + Triple(R.id.nav_more, R.drawable.ic_nav_settings, R.string.nav_more)
        circular.forEach { (id, icon, title) ->
            val slot = ItemNavSlotBinding.inflate(layoutInflater, binding.circularNav, false)
            slot.ivNavIcon.setImageResource(icon)
            slot.tvNavLabel.setText(title)
            slot.root.tag = id
            // Zero width with weight 1 shares the row equally, for example five slots take a fifth
            // each.
            slot.root.layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            slot.root.setOnClickListener {
                // Same rule as the bottom bar: More is pushed, the rest replace the stack.
                if (id == R.id.nav_more) showWithBackStackAndNav(MoreFragment(), id) else navigateTo(id)
            }
            binding.circularNav.addView(slot.root)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.action_hide_amounts, Menu.NONE, R.string.hide_amounts).apply {
            isCheckable = true
            // Built from the current hide state, so the check mark matches it.
            isChecked = viewModel.hideAmounts.value == true
            setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_hide_amounts) {
            // Null counts as not hidden, so the first toggle hides amounts.
            val hide = viewModel.hideAmounts.value != true
            viewModel.hideAmounts.value = hide
            item.isChecked = hide
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ── Refresh ───────────────────────────────────────────────────────────────

    /** Refreshes every stored login; a refresh already running is not started twice. */
    fun triggerRefresh() {
        // A second call while the job is active returns at once, leaving the indicator as it is.
        if (refreshJob?.isActive == true) return
        val store = CredentialStore(this)
        setRefreshing(true)
        refreshJob = lifecycleScope.launch {
            try {
                autoRefresh(
                    this@HomeActivity, store.getMibLoginIds(), store.getBmlLoginIds(),
                    store.getFahipayLoginIds(), store.getMfaisaLoginIds(), store,
                )
                // Contacts follow the refresh: a list loaded while the logins were still signing in
                // held only the cache, a pull on the contacts screen means them too, and transfer
                // history and the Fahipay transfer read them without opening that screen.
                loadAllContacts()
            } catch (e: Exception) {
                // Cancellation is rethrown so relogin's cancel stops the job instead of showing an
                // error banner.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // On failure the indicator is switched off here and the error shown in the banner.
                setRefreshing(false)
                showConnectivityBanner(getString(R.string.connectivity_server_error, e.message ?: ""))
            }
        }
    }

    /** "null" cards mean loading, so with no MIB login the list is set empty. */
    fun triggerRefreshCards() {
        if (app.mibSessions.isEmpty()) {
            viewModel.mibCards.value = emptyList()
            return
        }
        // Iterates a copy of the sessions map, and each login's cards are refreshed in their own
        // coroutine.
        app.mibSessions.toMap().forEach { (loginId, session) ->
            refreshMibCards(loginId, session, filterVisibleProfiles(app.mibProfilesMap[loginId].orEmpty(), loginId))
        }
    }

    fun setRefreshing(on: Boolean) {
        binding.refreshIndicator.visibility = if (on) View.VISIBLE else View.GONE
    }

    fun showConnectivityBanner(msg: String) {
        binding.connectivityBanner.text = msg
        binding.connectivityBanner.visibility = View.VISIBLE
    }

    fun hideConnectivityBanner() {
        binding.connectivityBanner.visibility = View.GONE
    }

    /** Accounts of profiles the user switched off are left out. */
    fun filterVisibleAccounts(accounts: List<BankAccount>): List<BankAccount> {
        val store = CredentialStore(this)
        val hidden = mutableMapOf<String, Set<String>>()
        // Hidden ids are read once per login tag and kept in the map; tags other than mib_ and
        // bml_ hide nothing. For example tag mib_7 reads the hidden MIB profiles of login 7.
        return accounts.filter { a ->
            val ids = when {
                a.loginTag.startsWith("mib_") -> hidden.getOrPut(a.loginTag) { store.getHiddenMibProfileIds(a.loginTag.removePrefix("mib_")) }
                a.loginTag.startsWith("bml_") -> hidden.getOrPut(a.loginTag) { store.getHiddenBmlProfileIds(a.loginTag.removePrefix("bml_")) }
                else -> emptySet()
            }
            a.profileId !in ids
        }
    }

    fun filterVisibleProfiles(profiles: List<MibProfile>, loginId: String): List<MibProfile> {
        val hidden = CredentialStore(this).getHiddenMibProfileIds(loginId)
        return profiles.filter { hidden.isEmpty() || it.profileId !in hidden }
    }

    /** Refreshes one account's login and posts the merged list. */
    fun refreshBalances(account: BankAccount) {
        // The login id is everything after the first underscore, so bml_42 gives 42.
        val loginId = account.loginTag.substringAfter('_')
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                when {
                    account.loginTag.startsWith("bml_") -> refreshBmlBalances(app, account, this@HomeActivity, loginId)
                    account.loginTag.startsWith("mib_") -> {
                        val profiles = filterVisibleProfiles(app.mibProfilesMap[loginId].orEmpty(), loginId)
                        fetchEnabledMibProfilesFresh(
                            app, loginId, profiles, account.loginTag, this@HomeActivity, profiles.map { it.profileId }.toSet(),
                        )?.let { app.mibAccounts = it }
                    }
                    account.loginTag.startsWith("fahipay_") -> refreshFahipayBalances(app, account, this@HomeActivity)
                }
            }
            // Rebuilt on the main thread from the app's lists for all four banks, not only this
            // login.
            viewModel.accounts.value = filterVisibleAccounts(app.mibAccounts + app.bmlAccounts + app.fahipayAccounts + app.mfaisaAccounts)
        }
    }

    /** Drops every live session, so the refresh logs each bank in again. */
    fun relogin() {
        app.mibSessions.clear()
        app.mibLoginFlows.clear()
        app.bmlSessions.clear()
        app.fahipaySessions.clear()
        app.mfaisaSessions.clear()
        // Cancelled first because triggerRefresh returns early while a job is still active.
        refreshJob?.cancel()
        triggerRefresh()
    }

    fun refreshBmlLimits(session: BmlSession) {
        lifecycleScope.launch {
            // Any failure leaves the stored limits untouched.
            val (userName, limits) = try {
                withContext(Dispatchers.IO) { bmlLimits(session) }
            } catch (_: Exception) { return@launch }
            // Only this user's entry is replaced; with two users stored, refreshing one still
            // leaves two entries.
            val merged = viewModel.bmlLimits.value.orEmpty().filter { it.userName != userName } +
                HomeViewModel.BmlLimitsData(userName, limits)
            viewModel.bmlLimits.value = merged
            ForeignLimitsCache.save(this@HomeActivity, merged)
        }
    }

    fun refreshFinancing(loginId: String, session: MibSession, profiles: List<MibProfile>) {
        lifecycleScope.launch {
            val deals = withContext(Dispatchers.IO) {
                // switchProfile changes the shared session, so MIB work runs one at a time.
                app.mibMutex.withLock { financingDeals(profiles, app.mibFlowFor(loginId), session, MibFinancingClient()) }
            }
            // Deals carry no login, so each login's latest list is kept here and the lists joined.
            financingByLogin[loginId] = deals
            val merged = financingByLogin.values.flatten()
            viewModel.financing.value = merged
            FinancingCache.save(this@HomeActivity, merged)
        }
    }

    fun refreshBmlLoanDetails() {
        lifecycleScope.launch {
            // Only accounts of profile type BML_LOAN are looked up.
            val loans = app.bmlAccounts.filter { it.profileType == "BML_LOAN" }
            val details = withContext(Dispatchers.IO) { bmlLoanDetails(loans, app) }
            viewModel.bmlLoanDetails.value = details
            FinancingCache.saveBmlLoans(this@HomeActivity, details)
        }
    }

    fun refreshMibCards(loginId: String, session: MibSession, profiles: List<MibProfile>) {
        lifecycleScope.launch {
            val cards = withContext(Dispatchers.IO) {
                app.mibMutex.withLock { mibCards(profiles, app.mibFlowFor(loginId), session, MibCardsClient(), loginId) }
            }
            // Cards of other logins are kept and this login's replaced, matched on the mib_ login
            // tag.
            val merged = viewModel.mibCards.value.orEmpty().filter { it.loginTag != "mib_$loginId" } + cards
            viewModel.mibCards.value = merged
            CardsCache.save(this@HomeActivity, merged)
        }
    }

    /**
     * Blocking (call it on IO). Null means "use the cache": no credentials, or a business profile
     * that needs an OTP first. A missing or expired session logs in again once.
     */
    fun fetchBmlProfileAccounts(store: CredentialStore, loginId: String, profile: BmlProfile): List<BankAccount>? {
        val tag = "bml_$loginId"
        // A stored session is tried first; only AuthExpiredException falls through to a fresh
        // login, and other errors reach the caller.
        app.bmlSessions[profile.profileId]?.let { session ->
            try {
                return BmlAccountClient().fetchAccounts(session, tag, profile.name, profile.profileId)
            } catch (_: AuthExpiredException) {
            }
        }
        val creds = store.loadBmlCredentials(loginId) ?: return null
        val flow = app.bmlFlowFor(loginId)
        // The whole login signs in before this one profile is activated; errors from either call
        // reach the caller.
        flow.login(creds.username, creds.password, creds.otpSeed)
        return when (val result = flow.activateProfile(profile, tag)) {
            is BmlActivationResult.Success -> {
                // Kept in memory for this process and saved to the store.
                app.bmlSessions[profile.profileId] = result.session
                store.saveBmlSession(profile.profileId, result.session.accessToken, result.session.deviceId)
                result.accounts
            }
            else -> null
        }
    }

    /** Cache first, then every bank's contacts on IO; BML and FahiPay are cached per bank. */
    fun loadAllContacts() {
        val store = CredentialStore(this)
        val cachedContacts = ContactsCache.loadContacts(this) + ContactsCache.loadBml(this, store.getBmlLoginIds()) +
            ContactsCache.loadFahipay(this)
        // Cached contacts and categories are posted at once, before any network work.
        viewModel.contacts.value = cachedContacts
        viewModel.contactCategories.value = ContactsCache.loadCategories(this) + ContactsCache.loadFahipayCategories(this)
        lifecycleScope.launch {
            val (contacts, categories) = withContext(Dispatchers.IO) {
                val mib = mutableListOf<BankContact>()
                val mibCategories = mutableListOf<BankContactCategory>()
                app.mibSessions.toMap().forEach { (loginId, session) ->
                    val (c, cat) = app.mibMutex.withLock {
                        allMibContacts(app.mibProfilesMap[loginId].orEmpty(), app.mibFlowFor(loginId), session, MibContactsClient())
                    }
                    mib += c
                    mibCategories += cat
                }
                // With no MIB session nothing is saved, so the cached MIB list survives.
                if (app.mibSessions.isNotEmpty()) ContactsCache.save(this@HomeActivity, mib, mibCategories)
                // A BML failure gives an empty list, which the fallback below replaces with the
                // cache.
                val bml = try { allBmlContacts(store, app, this@HomeActivity) } catch (_: Exception) { emptyList() }
                // A FahiPay session that fails drops only its own groups.
                val groups = app.fahipaySessions.values.flatMap { s -> try { fahipayGroups(s) } catch (_: Exception) { emptyList() } }
                val fahipay = groups.flatMap { it.contacts }
                // Each group becomes one category whose count is the number of its contacts.
                val fahipayCategories = groups.map { BankContactCategory(it.categoryId, it.label, it.contacts.size) }
                if (groups.isNotEmpty()) ContactsCache.saveFahipay(this@HomeActivity, fahipay, fahipayCategories)
                // Each bank falls back to its cache on its own terms: MIB only when no session
                // exists, BML whenever its list is empty, FahiPay when no group came back.
                val mibOrCached = if (app.mibSessions.isEmpty()) ContactsCache.loadContacts(this@HomeActivity) else mib
                val mibCats = if (app.mibSessions.isEmpty()) ContactsCache.loadCategories(this@HomeActivity) else mibCategories
                val bmlOrCached = bml.ifEmpty { ContactsCache.loadBml(this@HomeActivity, store.getBmlLoginIds()) }
                val fahipayOrCached = if (groups.isEmpty()) ContactsCache.loadFahipay(this@HomeActivity) else fahipay
                val fahipayCats = if (groups.isEmpty()) ContactsCache.loadFahipayCategories(this@HomeActivity) else fahipayCategories
                (mibOrCached + bmlOrCached + fahipayOrCached) to (mibCats + fahipayCats)
            }
            viewModel.contacts.value = contacts
            viewModel.contactCategories.value = categories
        }
    }

    // ── Autolock ──────────────────────────────────────────────────────────────

    override fun onUserInteraction() {
        super.onUserInteraction()
        // While the warning shows, touches do not rearm the timer; only the Stay button does.
        if (autolockDialog == null) scheduleAutolock()
    }

    override fun onResume() {
        super.onResume()
        // Every resume restarts the full idle time.
        scheduleAutolock()
    }

    override fun onPause() {
        super.onPause()
        // While paused nothing locks from this activity; the idle time starts over on resume.
        cancelAutolock()
    }

    /** Only a stored lock can lock the app. */
    private fun scheduleAutolock() {
        // A pending warning is removed first, so each call restarts the full delay instead of
        // adding another.
        idleHandler.removeCallbacks(showAutolockWarning)
        if (CredentialStore(this).loadSecurityHash() == null) return
        val seconds = prefs.getInt(PREF_AUTOLOCK_SECONDS, DEFAULT_AUTOLOCK_SECONDS)
        // The default of 60 seconds posts the warning after 60000 ms.
        idleHandler.postDelayed(showAutolockWarning, seconds * 1000L)
    }

    private fun cancelAutolock() {
        idleHandler.removeCallbacks(showAutolockWarning)
        // The lock is cancelled too, so pausing during the warning does not lock.
        idleHandler.removeCallbacks(lockNow)
        autolockCountdown?.cancel()
        autolockCountdown = null
        autolockDialog?.dismiss()
        autolockDialog = null
    }

    private fun showAutolockWarning() {
        // Not cancelable, so back or an outside tap cannot close it; only Stay does, which clears
        // everything and restarts the idle timer.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.autolock_title)
            .setMessage(getString(R.string.autolock_warning_message, (AUTOLOCK_WARNING_MS / 1000).toInt()))
            .setPositiveButton(R.string.autolock_stay) { _, _ -> cancelAutolock(); scheduleAutolock() }
            .setCancelable(false)
            .show()
        autolockDialog = dialog
        autolockCountdown = AutolockCountdown(dialog, this).also { it.start() }
        // The countdown only updates the message; the lock itself is timed here.
        idleHandler.postDelayed(lockNow, AUTOLOCK_WARNING_MS)
    }

    private fun lock() {
        cancelAutolock()
        // Cleared before the lock screen starts, so onCreate also sends a recreated home screen
        // there.
        app.isUnlocked = false
        // This activity is not finished, so it stays under the lock screen.
        startActivity(Intent(this, LockActivity::class.java).putExtra(LockActivity.EXTRA_RELOCK, true))
    }

    override fun onDestroy() {
        // Passing null removes both runnables and anything else posted on this handler.
        idleHandler.removeCallbacksAndMessages(null)
        autolockCountdown?.cancel()
        super.onDestroy()
    }
}
