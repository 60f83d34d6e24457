/*
 * Freezes or unfreezes an MIB card, first switching to the given profile when one is supplied. Any
 * exception from the switch or the call is returned as a failed Result.
 */
package sh.sar.basedbank.ui.home

import kotlinx.coroutines.sync.withLock
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.mib.MibCardActionResult
import sh.sar.basedbank.api.mib.MibCardsClient
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.mib.MibSession

suspend fun setMibFreezeResult(
    app: BasedBankApp,
    profile: MibProfile?,
    loginId: String,
    session: MibSession,
    item: CardItem.Mib,
    action: String,
    description: String,
): Result<MibCardActionResult> {
    return runCatching {
        // Profile switch and the freeze call share the MIB session, so both run under its lock
        app.mibMutex.withLock {
            // A null profile skips the switch, and the freeze call then runs with the session's
            // current profile.
            profile?.let { app.mibFlowFor(loginId).switchProfile(session, it) }
            MibCardsClient().setCardFreezeState(
                session,
                item.card.cardId,
                action,
                description,
            )
        }
    }
}
