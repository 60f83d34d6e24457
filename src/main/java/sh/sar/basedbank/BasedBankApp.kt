/*
 * Holds the app-wide in-memory state for four providers: the aggregated account lists, the session
 * maps and the login flows kept per login id. Accessors find an account's session by stripping a
 * provider prefix from its loginTag and looking up the result. BML also tries the account's
 * profile id first. Login flows are created lazily, once per login id. The MIB flow is wired so
 * that each session refresh writes the new session and profiles back into the maps. onCreate reads
 * the "theme" preference to choose dynamic colours and night mode.
 */
package sh.sar.basedbank

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.color.DynamicColors
import kotlinx.coroutines.sync.Mutex
import sh.sar.basedbank.api.bml.BmlLoginFlow
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.fahipay.FahipaySession
import sh.sar.basedbank.api.mfaisa.MfaisaLoginFlow
import sh.sar.basedbank.api.mfaisa.MfaisaSession
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.mib.MibSession
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.util.CredentialStore

class BasedBankApp : Application() {

    var accounts: List<BankAccount> = emptyList()
    var fullName: String = ""
    /**
     * MainActivity sets this to true when it routes straight to HomeActivity, which it does only
     * when no lock method is configured.
     */
    var isUnlocked: Boolean = false

    // ── MIB multi-account state (keyed by loginId) ───────────────────────────
    val mibSessions = mutableMapOf<String, MibSession>()
    /**
     * Filled by the MIB flow's onSessionRefreshed callback under the same loginId as its session.
     */
    val mibProfilesMap = mutableMapOf<String, List<MibProfile>>()
    val mibLoginFlows = mutableMapOf<String, MibLoginFlow>()
    var mibAccounts: List<BankAccount> = emptyList()

    // ── BML multi-account state (keyed by loginId) ───────────────────────────
    val bmlSessions = mutableMapOf<String, BmlSession>()
    val bmlProfilesMap = mutableMapOf<String, List<BmlProfile>>()
    val bmlLoginFlows = mutableMapOf<String, BmlLoginFlow>()
    var bmlAccounts: List<BankAccount> = emptyList()

    // ── FAHIPAY state ────────────────────────────────────────────────────────
    val fahipaySessions = mutableMapOf<String, FahipaySession>()
    var fahipayAccounts: List<BankAccount> = emptyList()

    // ── MFAISA state (keyed by loginId) ──────────────────────────────────────
    val mfaisaSessions = mutableMapOf<String, MfaisaSession>()
    var mfaisaAccounts: List<BankAccount> = emptyList()

    // Shared lock for MIB login work.
    val mibMutex = Mutex()

    // ── Accessors ─────────────────────────────────────────────────────────────

    fun mibSessionFor(account: BankAccount): MibSession? = mibSessions[account.loginTag.removePrefix("mib_")]
    /** Returns the first available MIB session. */
    fun anyMibSession(): MibSession? = mibSessions.values.firstOrNull()
    /**
     * Concatenates every login's profiles in map insertion order, since mutableMapOf keeps
     * insertion order.
     */
    fun allMibProfiles(): List<MibProfile> = mibProfilesMap.values.flatten()
    /**
     * getOrPut builds at most one flow per loginId, so later calls return the same instance. Its
     * callback stores each refreshed session and profile list under that loginId.
     */
    fun mibFlowFor(loginId: String): MibLoginFlow = mibLoginFlows.getOrPut(loginId) {
        MibLoginFlow(CredentialStore(this)).also { flow ->
            flow.onSessionRefreshed = { session, profiles ->
                mibSessions[loginId] = session
                mibProfilesMap[loginId] = profiles
            }
        }
    }
    /**
     * Returns the flow of the earliest-inserted login, or null when no flow exists yet.
     */
    fun anyMibFlow(): MibLoginFlow? = mibLoginFlows.values.firstOrNull()

    /** Resolves the BmlSession that owns this account, by profile id first, then by login tag. */
    fun bmlSessionFor(account: BankAccount): BmlSession? {
        // Session keys can be profile ids or login ids. For example, profileId "P1" with loginTag
        // "bml_u1" returns bmlSessions["P1"] if present, otherwise bmlSessions["u1"].
        if (account.profileId.isNotBlank()) bmlSessions[account.profileId]?.let { return it }
        return bmlSessions[account.loginTag.removePrefix("bml_")]
    }
    /** Returns the first available BML session. */
    fun anyBmlSession(): BmlSession? = bmlSessions.values.firstOrNull()
    /**
     * With no recorded profiles, the session stored under the loginId itself is returned.
     */
    fun anyBmlSessionFor(loginId: String): BmlSession? {
        val entries = bmlProfilesMap[loginId]
        if (entries.isNullOrEmpty()) return bmlSessions[loginId]
        // When profiles exist, the first profile with a session wins. If none has one, the result
        // is null, with no fallback to the loginId key.
        return entries.firstNotNullOfOrNull { bmlSessions[it.profileId] }
    }
    /**
     * Unlike mibFlowFor, no refresh callback is attached here.
     */
    fun bmlFlowFor(loginId: String): BmlLoginFlow = bmlLoginFlows.getOrPut(loginId) { BmlLoginFlow() }

    /**
     * removePrefix leaves a tag without the prefix unchanged, so the lookup then uses the whole
     * tag.
     */
    fun fahipaySessionFor(account: BankAccount): FahipaySession? = fahipaySessions[account.loginTag.removePrefix("fahipay_")]
    fun mfaisaSessionFor(account: BankAccount): MfaisaSession? = mfaisaSessions[account.loginTag.removePrefix("mfaisa_")]

    fun refreshMfaisaSession(loginId: String): MfaisaSession? {
        // Returns null when no MFAISA credentials are stored for this loginId.
        val creds = CredentialStore(this).loadMfaisaCredentials(loginId) ?: return null
        val flow = MfaisaLoginFlow(this)
        // The subscriber lookup runs before the mobile login, and its result is not used here.
        // Exceptions from either call propagate to the caller.
        flow.fetchSubscriber(creds.msisdn)
        val newSession = flow.doMobileLogin(creds.msisdn, creds.pin).session
        // Replaces any earlier session for this login.
        mfaisaSessions[loginId] = newSession
        return newSession
    }

    override fun onCreate() {
        super.onCreate()
        // Dynamic colours apply only when the theme is "system", which is also the default when
        // the preference is unset.
        DynamicColors.applyToActivitiesIfAvailable(this) { _, _ ->
            val mode = getSharedPreferences("prefs", MODE_PRIVATE).getString("theme", "system")
            mode == "system"
        }
        val mode = getSharedPreferences("prefs", MODE_PRIVATE).getString("theme", "system")
        // "dark" and "light" force a mode, and any other value follows the system setting.
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                "dark"  -> AppCompatDelegate.MODE_NIGHT_YES
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                else    -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
