/*
 * Switches one shared MIB session through each profile and collects that profile's cards. A card
 * whose cardId was already seen under an earlier profile is dropped.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.mib.MibCard
import sh.sar.basedbank.api.mib.MibCardsClient
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.mib.MibSession

/** Aggregate cards across all profiles, deduped by cardId. Per-profile failures are skipped. */
internal fun mibCards(
    profiles: List<MibProfile>,
    loginFlow: MibLoginFlow,
    seedSession: MibSession,
    client: MibCardsClient,
    loginId: String,
): List<MibCard> {
    val out = mutableListOf<MibCard>()
    val seen = mutableSetOf<String>()
    profiles.forEach { profile ->
        try {
            loginFlow.switchProfile(seedSession, profile)
            // Each fetch carries a login tag made of "mib_" plus the login id, so login "42" gives
            // "mib_42". It also passes the current profile's id.
            client.fetchCards(seedSession, loginTag = "mib_$loginId", profileId = profile.profileId).forEach { card ->
                if (seen.add(card.cardId)) out.add(card)
            }
        } catch (e: Exception) {
        }
    }
    return out
}
