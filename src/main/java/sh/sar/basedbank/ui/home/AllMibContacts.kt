/*
 * Moves one shared MIB session through each profile in turn and collects that profile's categories
 * and contacts. Every fetch reuses seedSession, so the profile switch has to come before the
 * fetches. Afterwards the session stays on whichever profile was switched to last.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.mib.MibContactsClient
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.mib.MibSession
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.api.models.BankContactCategory

/**
 * Iterate every profile and aggregate contacts + categories, deduped by
 * benefNo / category id. Per-profile failures are skipped.
 */
internal fun allMibContacts(
    profiles: List<MibProfile>,
    flow: MibLoginFlow,
    seedSession: MibSession,
    client: MibContactsClient,
): Pair<List<BankContact>, List<BankContactCategory>> {
    // Set.add returns false for a key it already holds, so only the first sighting of each id or
    // benefNo is appended.
    val seenContacts = mutableSetOf<String>()
    val seenCategories = mutableSetOf<String>()
    val outContacts = mutableListOf<BankContact>()
    val outCategories = mutableListOf<BankContactCategory>()
    profiles.forEach { profile ->
        try {
            flow.switchProfile(seedSession, profile)
            client.fetchCategories(seedSession).forEach { c ->
                if (seenCategories.add(c.id)) outCategories += c
            }
            client.fetchContacts(seedSession).forEach { contact ->
                if (seenContacts.add(contact.benefNo)) {
                    // A contact listed under several profiles keeps the id of the first profile it
                    // was seen under.
                    outContacts += contact.copy(profileId = profile.profileId)
                }
            }
        } catch (e: Exception) {
        }
    }
    return outContacts to outCategories
}
