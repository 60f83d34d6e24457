/*
 * Tests the Activities sheet and NotificationPollingService against the BankServer stub, using one
 * Bml login with two profiles, the business one hidden. Each test starts HomeActivity, waits for
 * the refresh to finish and opens the sheet through navigateTo. bmlRows then reads the row count
 * from the nested RecyclerView inside the ViewPager2. The first test checks mark-all-read through
 * NotificationsCache and a fresh client fetch. The second turns the setting on from the settings
 * screen and builds the service twice, checking that each new notification is posted once.
 */
package sh.sar.basedbank.ui.home

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.bml.BmlCardClient
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.service.NotificationPollingService
import sh.sar.basedbank.stubs.AndroidKeyStoreStub
import sh.sar.basedbank.stubs.BankServer
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.NotificationsCache
import sh.sar.basedbank.waitUntil

/** The Activities sheet and the bank-notification service, against the local BML server. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val app get() = RuntimeEnvironment.getApplication() as BasedBankApp
    /**
     * This one login id is used for credentials, cache lookups, sessions and the notification
     * channel name.
     */
    private val login = "aishath.shifa"

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        BankServer.start()
        // A two-profile login: its session is kept under the profile id, not the login id.
        val store = CredentialStore(app)
        store.saveBmlCredentials(login, CredentialStore.BmlCredentials(login, "Bml-Pass-01", "S4SZCJRORZU16UIA"))
        val business = BmlProfile("77553b29-8e77-43d0-9b04-3e0c82790185", "Shifa Holdings Pvt Ltd", "Business", "business")
        store.saveBmlProfiles(login, listOf(BmlProfile("d57ac6a7-5106-4ca8-bad9-76eb913a43fc", "Aishath Shifa", "Personal", "default"), business))
        // The hidden business profile stays saved; sessions are later looked up through
        // anyBmlSessionFor with the login id.
        store.setHiddenBmlProfileIds(login, setOf(business.profileId))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startHome(): HomeActivity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { activity.binding.refreshIndicator.visibility == View.GONE }
        return activity
    }

    private fun openSheet(activity: HomeActivity): NotificationsSheetFragment {
        activity.navigateTo(R.id.nav_activities)
        idle()
        return activity.supportFragmentManager.findFragmentByTag("notifications") as NotificationsSheetFragment
    }

    /**
     * The pager's first child is its inner RecyclerView, and the item view at page 0 is itself a
     * RecyclerView whose adapter count is the number of rows. Any missing step yields 0, so
     * waitUntil keeps polling until the pages are laid out.
     */
    private fun bmlRows(sheet: NotificationsSheetFragment): Int {
        val pager = sheet.requireView().findViewById<ViewPager2>(R.id.notifPager)
        return ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)?.itemView as? RecyclerView)?.adapter?.itemCount ?: 0
    }

    @Test
    fun activitiesSheetListsTheBanksNotificationsAndMarksThemRead() {
        val activity = startHome()
        val sheet = openSheet(activity)
        // Before marking, the sheet must show two rows and the cache must hold at least one unread
        // item.
        waitUntil { bmlRows(sheet) == 2 }
        assertTrue(NotificationsCache.loadBml(app, login).any { !it.isRead })

        sheet.requireView().findViewById<View>(R.id.btnMarkAllRead).performClick()
        // The test waits on the cache, because the read state reaches it only after the request
        // completes.
        waitUntil { NotificationsCache.loadBml(app, login).all { it.isRead } }
        // The bank holds the read state: a fresh fetch shows them read too.
        val session = app.anyBmlSessionFor(login)!!
        // A fresh client fetch with the same session reads the state from the server rather than
        // from the cache.
        val items = sh.sar.basedbank.api.bml.BmlNotificationsClient().fetchNotifications(session, login).items
        assertTrue(items.all { it.isRead })
        // A data field that is JSON null gives no detail row.
        assertEquals(listOf("Bank" to "BML", "Group" to "ALERTS", "Type" to "LOGIN", "Device" to "Android"), items.single { it.title == "New login" }.detailFields)
    }

    @Test
    fun switchedOnTheServicePostsEachNewNotificationOnce() {
        val activity = startHome()
        // Seen once in the sheet: those are the ones the service does not announce.
        val sheet = openSheet(activity)
        waitUntil { bmlRows(sheet) == 2 }
        // The sheet is dismissed and the looper idled, so the sheet is gone before navigating.
        sheet.dismiss()
        idle()

        activity.navigateTo(R.id.nav_settings)
        idle()
        // Child 3 of the settings list opens the screen that holds the bank notifications switch.
        activity.findViewById<LinearLayout>(R.id.settingsList).getChildAt(3).performClick()
        idle()
        // POST_NOTIFICATIONS is granted before the tap. After the tap, the test expects the pref
        // to be true and the polling service to be started.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        activity.findViewById<View>(R.id.switchBankNotifications).performClick()
        assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(SettingsNotificationsFragment.PREF_BANK_NOTIFICATIONS, false))
        assertEquals(NotificationPollingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Something happens at the bank: the card is frozen, which the bank notifies.
        val session = app.anyBmlSessionFor(login)!!
        val card = "0a179d31-77ea-4293-816b-d278e72a81ed"
        // Freezing the card through BmlCardClient gives the stub a new event for the polling
        // service to find.
        BmlCardClient().setCardFreezeState(session, card, "freeze")
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        // Counts posted notifications by the title extra.
        fun posted(title: String) = nm.allNotifications.count { it.extras.getCharSequence("android.title") == title }

        // create() starts polling, and the wait requires exactly one "Card frozen".
        val first = Robolectric.buildService(NotificationPollingService::class.java).create()
        waitUntil { posted("Card frozen") == 1 }
        first.destroy()

        // Recreated after another event, the service announces only that one, beside the one still shown.
        BmlCardClient().setCardFreezeState(session, card, "unfreeze")
        val second = Robolectric.buildService(NotificationPollingService::class.java).create()
        waitUntil { posted("Card unfrozen") == 1 }
        second.destroy()
        // There is still exactly one after the second service, so the earlier notification was not
        // posted again.
        assertEquals(1, posted("Card frozen"))
        // The channel name is built from the login id.
        assertTrue(manager.getNotificationChannel("bank_bml_$login") != null)
    }
}
