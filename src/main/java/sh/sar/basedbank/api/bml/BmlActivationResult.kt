package sh.sar.basedbank.api.bml

import sh.sar.basedbank.api.models.BankAccount

/**
 * Outcome of activation: either a usable session with its accounts, or a pending business OTP step
 * offering the listed channels.
 */
sealed class BmlActivationResult {
    /** Activation completed — session and accounts are ready. */
    data class Success(val session: BmlSession, val accounts: List<BankAccount>) : BmlActivationResult()
    /** Business user — an OTP must be entered before session becomes active. */
    data class NeedsBusinessOtp(val channels: List<BmlOtpChannel>) : BmlActivationResult()
}
