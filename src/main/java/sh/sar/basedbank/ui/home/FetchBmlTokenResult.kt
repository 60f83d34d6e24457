/*
 * Wraps the BML tap-to-pay token fetch for a card's account so that any thrown exception becomes a
 * failed Result.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.api.bml.BmlTapToPayClient
import sh.sar.basedbank.api.bml.BmlWalletToken

fun fetchBmlTokenResult(session: BmlSession, item: CardItem.Bml, otp: String): Result<List<BmlWalletToken>> {
    return runCatching {
        BmlTapToPayClient().fetchTokens(session, item.account.internalId, otp)
    }
}
