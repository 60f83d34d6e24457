/*
 * Bundles what one successful doMobileLogin returns: session, profile and pockets.
 */
package sh.sar.basedbank.api.mfaisa

data class MfaisaLoginResult(
    val session: MfaisaSession,
    val profile: MfaisaUserProfile,
    val pockets: List<MfaisaPocket>,
)
