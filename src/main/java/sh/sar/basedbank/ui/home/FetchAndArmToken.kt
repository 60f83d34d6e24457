/*
 * Gets a BML tap-to-pay token for a card and arms the host card emulation service with it. It
 * first resolves the session and stored OTP seed, then generates a TOTP and runs the token fetch
 * off the main thread. Tap mode is checked again afterwards, and any failure while in tap mode
 * leaves tap mode with a toast.
 */
package sh.sar.basedbank.ui.home

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.nfc.BmlHostCardEmulatorService
import sh.sar.basedbank.util.CredentialStore
import sh.sar.basedbank.util.Totp

internal suspend fun CardsFragment.fetchAndArmToken(item: CardItem.Bml, app: BasedBankApp) {
    // Stored credentials are looked up by the login tag with its "bml_" prefix removed.
    val loginId = item.account.loginTag.removePrefix("bml_")
    val session = app.bmlSessionFor(item.account)
    val otpSeed = CredentialStore(requireContext()).loadBmlCredentials(loginId)?.otpSeed

    if (session == null || otpSeed == null) {
        if (isTapMode) {
            Toast.makeText(
                requireContext(),
                if (session == null) getString(R.string.transfer_session_unavailable) else "OTP unavailable",
                Toast.LENGTH_SHORT,
            ).show()
            setTapMode(false)
        }
        return
    }

    (activity as? HomeActivity)?.setRefreshing(true)
    val otp = Totp.generate(otpSeed)
    val result = withContext(Dispatchers.IO) {
        fetchBmlTokenResult(session, item, otp)
    }
    (activity as? HomeActivity)?.setRefreshing(false)
    val token = result.getOrNull()?.firstOrNull()

    // Tap mode may have been turned off during the fetch, and then the result is dropped silently.
    if (!isTapMode) return

    if (token == null) {
        Toast.makeText(
            requireContext(),
            result.exceptionOrNull()?.message ?: "Failed to get payment token",
            Toast.LENGTH_SHORT,
        ).show()
        setTapMode(false)
        return
    }

    BmlHostCardEmulatorService.setToken(token)
    BmlHostCardEmulatorService.setOnTransactionComplete { success ->
        view?.post {
            // The completion callback can arrive after tap mode was cancelled, so it is ignored in
            // that case.
            if (!isTapMode) return@post
            setTapMode(false)
            if (success) {
                Toast.makeText(requireContext(), "Payment complete", Toast.LENGTH_SHORT).show()
                (activity as? HomeActivity)?.triggerRefresh()
            }
        }
    }
}
