/*
 * Wraps the BML card freeze-state call so that any thrown exception becomes a failed Result
 * instead of reaching the caller.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.bml.BmlCardActionResult
import sh.sar.basedbank.api.bml.BmlCardClient
import sh.sar.basedbank.api.bml.BmlSession

fun setBmlCardFreezeResult(
    session: BmlSession,
    item: CardItem.Bml,
    action: String,
): Result<BmlCardActionResult> {
    return runCatching {
        BmlCardClient().setCardFreezeState(session, item.account.internalId, action)
    }
}
