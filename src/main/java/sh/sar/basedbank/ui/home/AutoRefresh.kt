package sh.sar.basedbank.ui.home

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.util.AccountCache
import sh.sar.basedbank.util.CredentialStore

/**
 * Refreshes all bank accounts in parallel and updates the UI.
 *
 * Each bank is fetched concurrently via async/await. After all fetches resolve, the UI is
 * updated and background jobs (limits, financing, loan details, cards) are kicked off.
 */
suspend fun CoroutineScope.autoRefresh(
    activity: HomeActivity,
    mibLoginIds: List<String>,
    bmlLoginIds: List<String>,
    fahipayLoginIds: List<String>,
    mfaisaLoginIds: List<String>,
    store: CredentialStore
) {
    // Fetch jobs on Dispatchers.IO append to this concurrently, so it must be a thread-safe queue
    // rather than a plain list.
    val connectivityErrors = ConcurrentLinkedQueue<String>()

    // Launch all fetches in parallel via async/await
    val mibJobs = mibLoginIds.mapNotNull { loginId ->
        val creds = store.loadMibCredentials(loginId) ?: return@mapNotNull null
        // Logins whose credentials fail to load are dropped here and never fetched, so they add no
        // accounts to the snapshot.
        loginId to async(Dispatchers.IO) {
            activity.mibAccounts(creds, loginId, store, connectivityErrors)
        }
    }
    // BML jobs are started for every login id without a credential check; bmlAccounts receives the
    // store and looks up the login itself.
    val bmlJobs = bmlLoginIds.map { loginId ->
        loginId to async(Dispatchers.IO) {
            activity.bmlAccounts(loginId, store, connectivityErrors)
        }
    }
    val fhpJobs = fahipayLoginIds.mapNotNull { loginId ->
        val creds = store.loadFahipayCredentials(loginId) ?: return@mapNotNull null
        loginId to async(Dispatchers.IO) {
            activity.fahipayAccounts(store, loginId, creds, connectivityErrors)
        }
    }
    val msaJobs = mfaisaLoginIds.mapNotNull { loginId ->
        val creds = store.loadMfaisaCredentials(loginId) ?: return@mapNotNull null
        loginId to async(Dispatchers.IO) {
            activity.mfaisaAccounts(loginId, creds, store, connectivityErrors)
        }
    }

    // Awaiting happens only after every job has been launched, so all banks run in parallel. A job
    // that throws rethrows here and stops the rest of the refresh.
    val allMibAccounts  = mibJobs.flatMap { (_, job) -> job.await() }
    val allBmlAccounts  = bmlJobs.flatMap { (_, job) -> job.await() }
    val allFhpAccounts  = fhpJobs.flatMap { (_, job) -> job.await() }
    val allMsAccounts   = msaJobs.flatMap { (_, job) -> job.await() }

    // Save updated snapshots back to Application
    val app = activity.application as BasedBankApp
    app.mibAccounts = allMibAccounts
    // Of the four banks, only the MIB accounts are written to AccountCache.
    AccountCache.save(activity, allMibAccounts)
    app.bmlAccounts = allBmlAccounts
    app.fahipayAccounts = allFhpAccounts
    app.mfaisaAccounts = allMsAccounts

    // The combined list keeps bank order MIB, BML, Fahipay, then M-Faisa, and is filtered by
    // visibility before it is posted.
    activity.viewModel.accounts.postValue(activity.filterVisibleAccounts(allMibAccounts + allBmlAccounts + allFhpAccounts + allMsAccounts))
    activity.binding.refreshIndicator.visibility = android.view.View.GONE

    // Show/hide connectivity banner based on this refresh's results
    val hasNoInternet = connectivityErrors.any { it == "NO_INTERNET" }
    val serverErrorSources = connectivityErrors
        .filter { it.startsWith("SERVER:") }
        .map { it.removePrefix("SERVER:") }
        .distinct()
    // No-internet takes precedence, so server errors are not named in the banner when both occur.
    when {
        hasNoInternet -> activity.showConnectivityBanner(activity.getString(R.string.connectivity_no_internet))
        serverErrorSources.isNotEmpty() -> activity.showConnectivityBanner(
            activity.getString(R.string.connectivity_server_error, serverErrorSources.joinToString(", "))
        )
        else -> activity.hideConnectivityBanner()
    }

    // Publish connectivity errors: NO_INTERNET plus the upper-cased server error sources
    val errors = java.util.LinkedHashSet<String>()
    if (hasNoInternet) errors.add("NO_INTERNET")
    // Because of the LinkedHashSet, duplicates collapse and first-seen order is kept.
    serverErrorSources.forEach { errors.add(it.uppercase()) }
    activity.viewModel.connectivityErrors.postValue(errors)

    // Kick off limits, financing, loan details and cards in background
    app.bmlSessions.forEach { (_, session) -> activity.refreshBmlLimits(session) }
    // These calls run after the banner and account updates, so they see the session maps as they
    // stand after the fetches.
    app.mibSessions.forEach { (loginId, session) ->
        val profiles = app.mibProfilesMap[loginId] ?: emptyList()
        activity.refreshFinancing(loginId, session, activity.filterVisibleProfiles(profiles, loginId))
    }
    activity.refreshBmlLoanDetails()
    app.mibSessions.forEach { (loginId, session) ->
        val profiles = app.mibProfilesMap[loginId] ?: emptyList()
        activity.refreshMibCards(loginId, session, activity.filterVisibleProfiles(profiles, loginId))
    }
}
