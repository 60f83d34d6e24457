/*
 * Walks the stored BML login ids, looks up a session for each through the app, and joins every
 * login's fetched contacts into one list. A login with no session adds nothing.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.bml.BmlContactsClient
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.ContactsCache
import sh.sar.basedbank.util.CredentialStore

/** Flat contact list across all BML logins. Non-empty results are cached per login. */
internal fun allBmlContacts(
    store: CredentialStore,
    app: BasedBankApp,
    activity: HomeActivity,
): List<BankContact> =
    store.getBmlLoginIds().flatMap { loginId ->
        val session = app.anyBmlSessionFor(loginId) ?: return@flatMap emptyList()
        val contacts = BmlContactsClient().fetchContacts(session, loginId)
        // An empty fetch skips the save, so this call leaves that login's earlier cached list
        // untouched.
        if (contacts.isNotEmpty()) ContactsCache.saveBml(activity, loginId, contacts)
        contacts
    }
