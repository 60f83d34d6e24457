/*
 * Runs a foreground service that polls two banks' notification and activity endpoints and posts a
 * system notification for each item it has not seen before. onCreate creates the quiet service
 * channel, enters the foreground, resumes the notification ID counter and starts a loop on an IO
 * scope that onDestroy cancels. Each cycle checks BML logins, then MIB sessions. For each login, a
 * fetch made while the cache is empty only seeds NotificationsCache; later fetches post the items
 * whose ids are not cached, on a channel made on demand per bank and login.
 */
package sh.sar.basedbank.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlNotificationsClient
import sh.sar.basedbank.api.mib.MibActivityHistoryClient
import sh.sar.basedbank.ui.home.AppNotification
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.NotificationsCache

class NotificationPollingService : Service() {

    companion object {
        /**
         * The wait starts after a poll ends, so one cycle lasts the poll's own time plus 30
         * seconds.
         */
        private const val POLL_INTERVAL_MS = 30_000L
        private const val SERVICE_NOTIF_ID = 1001
        const val CHANNEL_SERVICE = "notif_polling_service"
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels everything
     * here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * IDs start at 2000, clear of SERVICE_NOTIF_ID, and each post gets a fresh one so
     * notifications never replace each other; a recreated service goes on after those still shown.
     */
    private val notifIdCounter = AtomicInteger(2000)

    private val app get() = application as BasedBankApp

    override fun onCreate() {
        super.onCreate()
        createChannels()
        // The channel must exist before this call, hence createChannels first. This makes 1001 an
        // active id, so the scan that follows moves the counter only for ids of 2000 or more:
        // active ids 1001 and 2005 set it to 2006, while 1001 alone leaves it at 2000.
        startForeground(SERVICE_NOTIF_ID, buildServiceNotification())
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
            .maxOfOrNull { it.id }?.let { if (it >= 2000) notifIdCounter.set(it + 1) }
        startPolling()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is
     * ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun startPolling() {
        scope.launch {
            while (isActive) {
                // runCatching keeps a failing poll from ending the loop; cancellation ends it at
                // the isActive check or inside delay.
                runCatching { poll() }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * The banks are polled one after the other in the same coroutine.
     */
    private suspend fun poll() {
        pollBml()
        pollMib()
    }

    // ── BML ───────────────────────────────────────────────────────────────────

    private suspend fun pollBml() {
        // One session per login: bmlSessions is keyed by profile id (a login's profiles all see
        // the same notifications), while the cache and the channel are per login.
        val sessions = CredentialStore(this).getBmlLoginIds()
            .mapNotNull { loginId -> app.anyBmlSessionFor(loginId)?.let { loginId to it } }
        if (sessions.isEmpty()) return

        val client = BmlNotificationsClient()
        for ((loginId, session) in sessions) {
            val result = try {
                // Only the first page is fetched, so items that fall beyond it are never compared.
                client.fetchNotifications(session, loginId, page = 1)
            } catch (e: Exception) {
                // A failed fetch skips this login until the next cycle.
                continue
            }
            if (result.items.isEmpty()) continue

            val cached = NotificationsCache.loadBml(this, loginId)
            // Seeding without posting keeps a first poll from announcing the whole existing
            // history.
            if (cached.isEmpty()) {
                NotificationsCache.saveBml(this, loginId, result.items)
                continue
            }

            val cachedIds = cached.map { it.id }.toSet()
            val newItems = result.items.filter { it.id !in cachedIds }
            if (newItems.isEmpty()) continue

            // The cache is replaced by the fetched page rather than merged, unlike the MIB path.
            NotificationsCache.saveBml(this, loginId, result.items)
            val channelId = ensureLoginChannel("BML", loginId)
            newItems.forEach { postBankNotification(it, channelId) }
        }
    }

    // ── MIB ───────────────────────────────────────────────────────────────────

    private suspend fun pollMib() {
        // Iterates a copy of the map, so changes to mibSessions during the loop do not affect it.
        val sessions = app.mibSessions.toMap()
        if (sessions.isEmpty()) return

        val client = MibActivityHistoryClient()
        for ((loginId, session) in sessions) {
            val result = try {
                // Asks for activity entries 1 through 100.
                client.fetchActivity(session, loginId, start = 1, end = 100)
            } catch (e: Exception) {
                continue
            }

            val readIds = NotificationsCache.getMibReadIds(this)
            val cached = NotificationsCache.loadMib(this, loginId, readIds)
            // Unlike BML, an empty fetch is still saved here while the cache is empty.
            if (cached.isEmpty()) {
                NotificationsCache.saveMib(this, loginId, result.items)
                continue
            }

            val cachedIds = cached.map { it.id }.toSet()
            val newItems = result.items.filter { it.id !in cachedIds }
            if (newItems.isEmpty()) continue

            // Merges and orders newest first: cached timestamps [5, 3] plus new [7] are saved as
            // [7, 5, 3].
            val allItems = (cached + newItems).sortedByDescending { it.timestampMs }
            NotificationsCache.saveMib(this, loginId, allItems)
            val channelId = ensureLoginChannel("MIB", loginId)
            newItems.forEach { postBankNotification(it, channelId) }
        }
    }

    // ── Notification helpers ──────────────────────────────────────────────────

    private fun ensureLoginChannel(bank: String, loginId: String): String {
        val bankLower = bank.lowercase()
        // For example, ("BML", "abc") gives "bank_bml_abc".
        val channelId = "bank_${bankLower}_$loginId"
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel name is set only when the channel is first made. It uses the login's first
        // profile name, or the login id when none is known.
        if (nm.getNotificationChannel(channelId) == null) {
            val name = when {
                bank == "BML" -> app.bmlProfilesMap[loginId]?.firstOrNull()?.name
                bank == "MIB" -> app.mibProfilesMap[loginId]?.firstOrNull()?.name
                else -> null
            } ?: loginId
            nm.createNotificationChannel(
                NotificationChannel(channelId, "$bank · $name", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        return channelId
    }

    private fun postBankNotification(notif: AppNotification, channelId: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Every bank notification opens the app's launch activity with the same request code 0.
        val pi = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(notif.title)
            .setContentText(notif.message)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Taking a new id for each post keeps several notifications from one poll all visible.
        nm.notify(notifIdCounter.getAndIncrement(), notification)
    }

    private fun buildServiceNotification(): Notification {
        val pi = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The ongoing flag keeps this notification from being swiped away while the service runs.
        return Notification.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(getString(R.string.notif_service_title))
            .setContentText(getString(R.string.notif_service_desc))
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    /**
     * Minimum importance and no badge keep the persistent service notification unobtrusive.
     */
    private fun createChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE,
                getString(R.string.notif_channel_service),
                NotificationManager.IMPORTANCE_MIN,
            ).apply { setShowBadge(false) }
        )
    }
}
