/*
 * Deletes a saved contact on its bank network and returns the client's result, or false when no
 * session exists or the call throws. MIB-family deletes first switch the session to the contact's
 * profile while holding the app's MIB mutex; Fahipay contacts always return false.
 */
package sh.sar.basedbank.util

import kotlinx.coroutines.sync.withLock
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.bml.BmlContactsClient
import sh.sar.basedbank.api.mib.MibContactsClient

object ContactManager {

    suspend fun delete(contact: ContactDisplay, app: BasedBankApp): Boolean =
        when (contact.network) {
            TransferNetwork.BML -> deleteBml(contact, app)
            TransferNetwork.FAHIPAY -> false
            TransferNetwork.MIB, TransferNetwork.LOCAL, TransferNetwork.SWIFT -> deleteMib(contact, app)
        }

    private fun deleteBml(contact: ContactDisplay, app: BasedBankApp): Boolean {
        // Uses any BML session when the contact's profile has none; with no BML session at all,
        // the delete returns false.
        val bmlSess = app.bmlSessions[contact.profileId]
            ?: app.anyBmlSession()
            ?: return false
        // Strips a leading bml_, so bml_42 is sent as 42; ids without the prefix pass unchanged.
        val contactId = contact.id.removePrefix("bml_")
        return try { BmlContactsClient().deleteContact(bmlSess, contactId) } catch (_: Exception) { false }
    }

    // Under mibMutex like every other MIB call: a refresh switching the profile meanwhile would
    // make the delete run under another profile.
    private suspend fun deleteMib(contact: ContactDisplay, app: BasedBankApp): Boolean = app.mibMutex.withLock {
        val mibSess = app.anyMibSession() ?: return false
        try {
            // If profileId is blank or matches no profile, the delete runs under whichever profile
            // the session already has.
            if (contact.profileId.isNotBlank()) {
                // Find which account key this profileId belongs to
                val match = app.mibProfilesMap.entries.firstNotNullOfOrNull { (key, profiles) ->
                    val p = profiles.firstOrNull { it.profileId == contact.profileId }
                    if (p != null) key to p else null
                }
                match?.let { (key, profile) ->
                    app.mibFlowFor(key).switchProfile(mibSess, profile)
                }
            }
            MibContactsClient().deleteContact(mibSess, contact.id)
        } catch (_: Exception) { false }
    }
}
