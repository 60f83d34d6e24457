/*
 * Fetches the user's full name and the foreign limits for one BML session and returns them as a
 * pair.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.bml.BmlAccountClient
import sh.sar.basedbank.api.bml.BmlForeignLimit
import sh.sar.basedbank.api.bml.BmlForeignLimitsClient
import sh.sar.basedbank.api.bml.BmlSession

internal fun bmlLimits(
    session: BmlSession,
): Pair<String, List<BmlForeignLimit>> {
    // If no user info comes back, the name is an empty string rather than null.
    val fullName = BmlAccountClient().fetchUserInfo(session)?.fullName ?: ""
    val limits   = BmlForeignLimitsClient().fetchForeignLimits(session)
    return fullName to limits
}
