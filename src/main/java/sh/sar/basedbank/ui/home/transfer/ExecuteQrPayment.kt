/*
 * Runs a QR payment as up to three BmlQrPayClient calls in order: a pre-initiation only when
 * gatewayQr is set, then initiation, then confirmation with an OTP. A false from either earlier
 * step returns null, so callers can tell an aborted setup apart from a confirmation result. Any
 * thrown exception becomes a failed BmlQrPayResult instead.
 */
package sh.sar.basedbank.ui.home.transfer

import sh.sar.basedbank.api.bml.BmlQrPayClient
import sh.sar.basedbank.api.bml.BmlQrPayInfo
import sh.sar.basedbank.api.bml.BmlQrPayResult
import sh.sar.basedbank.api.bml.BmlSession
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp

internal suspend fun BmlTransferHandler.executeQrPayment(
    session:      BmlSession,
    debitAccount: String,
    info:         BmlQrPayInfo,
    amount:       Double,
    loginId:      String,
    otpFallback:  String,
): BmlQrPayResult? { return try {
    if (gatewayQr) {
        val ok = BmlQrPayClient().preInitiatePayment(
            session, debitAccount, info.requestId, amount, info.currency)
        if (!ok) return null
    }
    val initOk = BmlQrPayClient().initiatePayment(
        session, debitAccount, info.requestId, amount, info.currency)
    if (!initOk) return null
    val store    = CredentialStore(ctx)
    val stored   = store.loadBmlCredentials(loginId)
    // A stored OTP seed generates the code locally; otherwise the user-entered one is used
    val otpToSend = stored?.otpSeed?.let { Totp.generate(it) } ?: otpFallback
    BmlQrPayClient().confirmPayment(
        session, debitAccount, info.requestId, amount, info.currency, otpToSend)
} catch (e: Exception) {
    // A null exception message falls back to a fixed text, so the failed result still carries an
    // error string.
    BmlQrPayResult(false, errorMessage = e.message ?: "Payment failed")
} }
