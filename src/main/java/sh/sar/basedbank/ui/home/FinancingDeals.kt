/*
 * Collects finance deals from each MIB profile by switching the one shared session to that profile
 * before fetching. Only the first deal seen for each dealNo is kept.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.mib.MibFinanceDeal
import sh.sar.basedbank.api.mib.MibFinancingClient
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.mib.MibSession

/**
 * Aggregate finance deals across all profiles, deduped by dealNo.
 * Per-profile failures are skipped.
 */
internal fun financingDeals(
    profiles: List<MibProfile>,
    loginFlow: MibLoginFlow,
    seedSession: MibSession,
    client: MibFinancingClient,
): List<MibFinanceDeal> {
    val out = mutableListOf<MibFinanceDeal>()
    val seen = mutableSetOf<String>()
    profiles.forEach { profile ->
        try {
            // The switch has to come before the fetch because fetchFinancing reads from the same
            // seedSession.
            loginFlow.switchProfile(seedSession, profile)
            client.fetchFinancing(seedSession).forEach { deal ->
                if (seen.add(deal.dealNo)) out += deal
            }
        } catch (e: Exception) {
        }
    }
    return out
}
