/*
 * Sends a BML card freeze or unfreeze request off the main thread and reports the outcome on the
 * cards screen. Every exit path clears freezeInFlight and stops the refresh indicator. The freeze
 * button is re-enabled only while the view binding exists. On success it shows the given message
 * and refreshes that account's balances.
 */
package sh.sar.basedbank.ui.home

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R

internal suspend fun CardsFragment.performBmlFreezeToggle(
    app: BasedBankApp,
    item: CardItem.Bml,
    actionSuccessRes: Int,
    action: String,
) {
    val session = app.bmlSessionFor(item.account)
    if (session == null) {
        freezeInFlight = false
        if (_binding != null) {
            binding.btnFreeze.isEnabled = true
        }
        (activity as? HomeActivity)?.setRefreshing(false)
        Toast.makeText(requireContext(), R.string.transfer_session_unavailable, Toast.LENGTH_SHORT).show()
        return
    }

    val result = withContext(Dispatchers.IO) {
        setBmlCardFreezeResult(session, item, action)
    }

    freezeInFlight = false
    // The fragment may have been detached or its view destroyed during the call, so the binding
    // and context must not be used.
    if (!isAdded || _binding == null) {
        (activity as? HomeActivity)?.setRefreshing(false)
        return
    }

    binding.btnFreeze.isEnabled = true
    (activity as? HomeActivity)?.setRefreshing(false)
    val response = result.getOrNull()
    if (response?.success == true) {
        Toast.makeText(requireContext(), actionSuccessRes, Toast.LENGTH_SHORT).show()
        (activity as? HomeActivity)?.refreshBalances(item.account)
    } else {
        // Uses a non-blank server message first, then the exception's message, then the generic
        // failure string.
        val message = response
            ?.message
            ?.takeIf { it.isNotBlank() }
            ?: result.exceptionOrNull()?.message
            ?: getString(R.string.card_freeze_failed)
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }
}
