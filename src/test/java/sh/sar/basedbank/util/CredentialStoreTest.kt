/*
 * Exercises CredentialStore on the Robolectric application, with the in-memory keystore provider
 * installed before each test. It covers saving and loading each bank's credentials and the login
 * order, then sessions, profiles, removal and the lock hash. Several checks read through a second
 * CredentialStore, so they show values come back from stored preferences and not from one object's
 * fields. One check reads the raw "credentials" preferences to show the seeds are not kept in
 * plain text.
 */
package sh.sar.basedbank.util

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class CredentialStoreTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun keyStore() = AndroidKeyStoreStub.install()

    @Test
    fun eachBankSavesLoadsAndOrdersItsLogins() {
        val store = CredentialStore(ctx)
        store.saveMibCredentials("ali", CredentialStore.MibCredentials("ali", "HASH", "SEEDMIB"))
        store.saveBmlCredentials("sara", CredentialStore.BmlCredentials("sara", "pw", "SEEDBML"))
        store.saveFahipayCredentials("A123456", CredentialStore.FahipayCredentials("A123456", "pw2"))
        store.saveMfaisaCredentials("7771234", CredentialStore.MfaisaCredentials("7771234", "1234"))
        // Saving the same MIB login twice adds no duplicate: the order below still holds mib_ali
        // once, and getMibLoginIds has one entry.
        store.saveMibCredentials("ali", CredentialStore.MibCredentials("ali", "HASH", "SEEDMIB"))

        // A fresh instance reads what another wrote, through CacheEncryption.
        val again = CredentialStore(ctx)
        assertEquals(CredentialStore.MibCredentials("ali", "HASH", "SEEDMIB"), again.loadMibCredentials("ali"))
        assertEquals("pw", again.loadBmlCredentials("sara")?.password)
        assertEquals("pw2", again.loadFahipayCredentials("A123456")?.password)
        assertEquals("1234", again.loadMfaisaCredentials("7771234")?.pin)
        // Each tag is the bank prefix, an underscore and the login id, in the order each login was
        // first saved.
        assertEquals(listOf("mib_ali", "bml_sara", "fahipay_A123456", "mfaisa_7771234"), again.getLoginOrder())
        assertEquals(listOf("ali"), again.getMibLoginIds())

        // Only two of the four tags are given here.
        again.setLoginOrder(listOf("bml_sara", "mib_ali"))
        val rank = again.loginRank()
        assertTrue(rank("bml_sara") < rank("mib_ali"))
        // A tag missing from the order ranks after every listed tag.
        assertTrue(rank("mib_ali") < rank("unknown_x"))

        again.updateBmlOtpSeed("sara", "NEWSEED")
        // Only the seed changes; the username and password are kept.
        assertEquals(CredentialStore.BmlCredentials("sara", "pw", "NEWSEED"), again.loadBmlCredentials("sara"))
        // Nothing is stored in clear text.
        val raw = ctx.getSharedPreferences("credentials", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains("SEEDMIB") || raw.contains("NEWSEED"))
    }

    @Test
    fun sessionsProfilesAndRemoval() {
        val store = CredentialStore(ctx)
        store.saveBmlCredentials("sara", CredentialStore.BmlCredentials("sara", "pw", "S"))
        store.saveBmlSession("p1", "token", "device")
        // The profile is saved under the username, while its session is saved under the profile id
        // "p1".
        store.saveBmlProfiles("sara", listOf(BmlProfile("p1", "Sara", "Personal", "default", autoActivated = true)))
        store.saveFahipaySession("A1", "auth", "cookie")
        store.saveMibKeys("ali", "k1", "k2")
        store.saveMibProfiles("ali", listOf(MibProfile("1", "c", "a", "cu", "Ali", "I", "P", "#fff", null)))
        // A hidden id need not match any saved profile; "p2" is stored as given.
        store.setHiddenBmlProfileIds("sara", setOf("p2"))

        assertEquals("token" to "device", store.loadBmlSession("p1"))
        assertTrue(store.loadBmlProfiles("sara").single().autoActivated)
        assertEquals("auth" to "cookie", store.loadFahipaySession("A1"))
        assertEquals("k1" to "k2", store.loadMibKeys("ali"))
        // A null customer image comes back as null, not as an empty or "null" string.
        assertNull(store.loadMibProfiles("ali").single().customerImage)
        assertEquals(setOf("p2"), store.getHiddenBmlProfileIds("sara"))
        val uuid = store.getOrCreateFahipayDeviceUuid()
        // The device UUID is created once and persisted, so a new instance returns the same value.
        assertEquals(uuid, CredentialStore(ctx).getOrCreateFahipayDeviceUuid())

        // Removing the BML login also clears the session saved under its profile id and its
        // profile list, not only the credentials.
        store.removeLogin("bml", "sara")
        assertFalse(store.hasBmlCredentials())
        assertNull(store.loadBmlSession("p1"))
        assertTrue(store.loadBmlProfiles("sara").isEmpty())
        assertFalse("bml_sara" in store.getLoginOrder())
    }

    @Test
    fun lockHashAndUnreadableValues() {
        val store = CredentialStore(ctx)
        assertNull(store.loadSecurityHash())
        store.saveSecurityHash("abc")
        assertEquals("abc", store.loadSecurityHash())
        store.clearSecurityHash()
        assertNull(store.loadSecurityHash())
        // A value that does not decrypt reads as absent rather than crashing.
        ctx.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
            .putString("mib_login_ids", "not:encrypted").commit()
        assertFalse(store.hasMibCredentials())
    }
}
