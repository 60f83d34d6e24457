/*
 * Keeps per-account paging cursors for transaction history and turns each fetchNextPage call into
 * one request to the backend picked by the account's bank and profile type. hasMore reads the same
 * cursors to say whether another fetch can yield rows. Totals start at -1, meaning not yet known,
 * so hasMore stays true until a response reports one. All network work runs on Dispatchers.IO, and
 * MIB work also runs under the app-wide mibMutex. A BML card fetch of the current month caches its
 * outstanding and unbilled sections, which the caller collects once through
 * takeCardPendingSections.
 */
package sh.sar.basedbank.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.bml.AuthExpiredException
import sh.sar.basedbank.api.bml.BmlHistoryClient
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.fahipay.FahipayHistoryClient
import sh.sar.basedbank.api.mfaisa.MfaisaHistoryClient
import sh.sar.basedbank.api.mfaisa.MfaisaSessionExpiredException
import sh.sar.basedbank.api.mib.MibHistoryClient
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankTransaction

/**
 * Pages through an account's transaction history across the bank-specific
 * backends (BML card/casa, MIB, FahiPay, MFAISA). BML loan and MFAISA PayPal
 * accounts have no paged history.
 */
class HistoryFetcher(private val account: BankAccount) {

    /**
     * Months already requested for card statements; 0 means the current month is next, and hasMore
     * stops after offsets 0, 1 and 2.
     */
    private var cardMonthOffset = 0
    /**
     * Zero-based row offset for FahiPay, advanced by the number of rows actually returned.
     */
    private var fahipayNextStart = 0
    private var mibNextStart = 1                // MIB uses 1-based indexing
    private var bmlNextPage = 1                 // CASA history is 1-based
    private var mfaisaNextPage = 1
    private var mfaisaHasMore = true
    private var mibTotalCount = -1              // server-reported total count for MIB
    /**
     * Stays -1 until a response reports a positive page count; until then hasMore keeps paging.
     */
    private var bmlTotalPages = -1
    private var fahipayTotal = -1
    /**
     * Set only by the current-month card fetch and cleared by takeCardPendingSections, so each
     * cached set is handed out at most once.
     */
    private var pendingCardOutstanding: List<BankTransaction>? = null
    private var pendingCardUnbilled: List<BankTransaction>? = null

    private val isMib get() = account.bank == "MIB"
    private val isBmlCard get() = account.profileType == "BML_PREPAID" ||
            account.profileType == "BML_CREDIT" || account.profileType == "BML_DEBIT"
    private val isBmlLoan get() = account.profileType == "BML_LOAN"
    private val isFahipay get() = account.bank == "FAHIPAY"
    private val isMfaisa get() = account.bank == "MFAISA"
    private val isMfaisaPaypal get() = account.profileType == "MFAISA_PAYPAL"

    /** Returns and clears the cached card pending sections, or null if none are cached. */
    fun takeCardPendingSections(): Pair<List<BankTransaction>, List<BankTransaction>>? {
        val o = pendingCardOutstanding; val u = pendingCardUnbilled
        if (o == null && u == null) return null
        pendingCardOutstanding = null; pendingCardUnbilled = null
        // A missing side becomes an empty list, so the caller always gets both sections.
        return Pair(o ?: emptyList(), u ?: emptyList())
    }

    fun hasMore(): Boolean {
        if (isBmlLoan || isMfaisaPaypal) return false
        if (isFahipay) return fahipayTotal < 0 || fahipayNextStart < fahipayTotal
        // The MIB cursor is 1-based, so rows consumed are mibNextStart - 1; after one 10-row page
        // from start 1, next start is 11, 10 are consumed, and with a total of 25 more remain.
        if (isMib) return mibTotalCount < 0 || (mibNextStart - 1) < mibTotalCount
        if (isBmlCard) return cardMonthOffset < 3
        if (isMfaisa) return mfaisaHasMore
        // The fallthrough is BML CASA, where pages are 1-based and the last page number equals the
        // total, hence <=.
        return bmlTotalPages < 0 || bmlNextPage <= bmlTotalPages
    }

    /**
     * pageSize reaches only the MIB path; the other paths ignore it.
     */
    suspend fun fetchNextPage(app: BasedBankApp, pageSize: Int = 10): List<BankTransaction> {
        if (isBmlLoan) return emptyList()
        if (isFahipay) return withContext(Dispatchers.IO) { fetchFahipay(app) }
        // The lock is taken before switching to IO, so no other holder of mibMutex runs between
        // this fetch's profile switch and its history call.
        if (isMib) return app.mibMutex.withLock {
            withContext(Dispatchers.IO) { fetchMib(app, pageSize) }
        }
        if (isBmlCard) return withContext(Dispatchers.IO) { fetchBmlCard(app) }
        if (isMfaisa) return withContext(Dispatchers.IO) { fetchMfaisa(app) }
        return withContext(Dispatchers.IO) { fetchBmlCasa(app) }
    }

    private fun fetchMfaisa(app: BasedBankApp): List<BankTransaction> {
        val loginId = account.loginTag.removePrefix("mfaisa_")
        val session = app.mfaisaSessionFor(account) ?: return emptyList()
        // An expired session is refreshed once and the call retried; a null refresh returns an
        // empty page with the cursor unchanged, and a second expiry propagates.
        val page = try {
            MfaisaHistoryClient().fetchHistory(
                session, account.accountNumber, account.accountBriefName, mfaisaNextPage, 70
            )
        } catch (e: MfaisaSessionExpiredException) {
            val refreshed = app.refreshMfaisaSession(loginId) ?: return emptyList()
            MfaisaHistoryClient().fetchHistory(
                refreshed, account.accountNumber, account.accountBriefName, mfaisaNextPage, 70
            )
        }
        // The cursor moves only after a page succeeds, so a thrown error leaves the same page for
        // the next attempt.
        mfaisaHasMore = page.hasMore
        mfaisaNextPage += 1
        return page.transactions
    }

    private fun fetchFahipay(app: BasedBankApp): List<BankTransaction> {
        val session = app.fahipaySessionFor(account) ?: return emptyList()
        val (txs, total) = FahipayHistoryClient().fetchHistory(
            session, account.accountBriefName, account.accountNumber, fahipayNextStart
        )
        // Non-positive totals are ignored, so an earlier total is kept.
        if (total > 0) fahipayTotal = total
        // An empty page leaves the start unchanged, so while the total is unknown hasMore stays
        // true and the same offset is asked for again.
        fahipayNextStart += txs.size
        return txs
    }

    private fun fetchMib(app: BasedBankApp, pageSize: Int): List<BankTransaction> {
        val loginId = account.loginTag.removePrefix("mib_")
        val session = app.mibSessions[loginId] ?: return emptyList()
        val profiles = app.mibProfilesMap[loginId] ?: emptyList()
        val flow = app.mibFlowFor(loginId)
        // The profile is switched only when the account's profile id is among the cached profiles;
        // otherwise the session is used as it is.
        profiles.find { it.profileId == account.profileId }?.let {
            flow.switchProfile(session, it)
        }
        // The switch logs in again when the session has expired, so the history call takes the
        // flow's latest session rather than the one it started with.
        val (txs, total) = MibHistoryClient().fetchHistory(
            flow.lastSession ?: session, account.accountNumber, account.accountBriefName, mibNextStart, pageSize
        )
        if (total > 0) mibTotalCount = total
        // Advances by at least pageSize even for short pages: start 1, pageSize 10 and 4 rows give
        // next start 11, which moves the cursor past a small total.
        mibNextStart += txs.size.coerceAtLeast(pageSize)
        return txs
    }

    private fun fetchBmlCard(app: BasedBankApp): List<BankTransaction> {
        val session = app.bmlSessionFor(account) ?: return emptyList()
        val cal = Calendar.getInstance()
        val isCurrentMonth = cardMonthOffset == 0
        // Goes back by calendar months, so offset 2 formats the month two before the current one
        // as yyyyMM.
        cal.add(Calendar.MONTH, -cardMonthOffset)
        val dateStr = SimpleDateFormat("yyyyMM", Locale.US).format(cal.time)
        // Incremented before the request, so a month whose fetch throws is skipped rather than
        // retried.
        cardMonthOffset++
        val result = withBmlSession(app, session) { s ->
            BmlHistoryClient().fetchCardHistory(
                s, account.internalId, account.accountBriefName, account.accountNumber, dateStr
            )
        }
        // Only the current month's sections are cached; older months leave any cached sections
        // untouched.
        if (isCurrentMonth) {
            pendingCardOutstanding = result.outstanding
            pendingCardUnbilled = result.unbilled
        }
        return result.statement
    }

    private fun fetchBmlCasa(app: BasedBankApp): List<BankTransaction> {
        val session = app.bmlSessionFor(account) ?: return emptyList()
        val (txs, total) = withBmlSession(app, session) { s ->
            BmlHistoryClient().fetchAccountHistory(
                s, account.internalId, account.accountBriefName, account.accountNumber, bmlNextPage
            )
        }
        if (total > 0) bmlTotalPages = total
        // Incremented only after a successful call, so a failed page is requested again.
        bmlNextPage++
        return txs
    }

    /**
     * Runs a BML call on this account's session. An expired token is renewed once with its refresh
     * token and the call retried, as an expired M-Faisa session is above; the renewed session
     * replaces the old one under the key bmlSessionFor found it by.
     */
    private fun <T> withBmlSession(app: BasedBankApp, session: BmlSession, call: (BmlSession) -> T): T {
        return try {
            call(session)
        } catch (e: AuthExpiredException) {
            val loginId = account.loginTag.removePrefix("bml_")
            val refreshed = app.bmlFlowFor(loginId).refreshSession(session)
            // The identity check picks profileId only when that exact session object is stored
            // there, and loginId otherwise.
            app.bmlSessions[if (app.bmlSessions[account.profileId] === session) account.profileId else loginId] = refreshed
            // The retry is not wrapped, so a second AuthExpiredException reaches the caller.
            call(refreshed)
        }
    }
}
