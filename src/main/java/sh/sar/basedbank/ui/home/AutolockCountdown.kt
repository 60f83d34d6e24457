/*
 * Counts down ten seconds in one-second ticks and rewrites the autolock warning dialog's message
 * with the seconds left. When the timer ends, the message shows zero.
 */
package sh.sar.basedbank.ui.home

import android.os.CountDownTimer

import androidx.appcompat.app.AlertDialog

import sh.sar.basedbank.R

class AutolockCountdown(
    private val dialog: AlertDialog,
    private val activity: HomeActivity,
) : CountDownTimer(10_000L, 1_000L) {
    /**
     * For example, 9,001 ms left rounds up to 10, and 1 ms rounds up to 1.
     */
    override fun onTick(millisUntilFinished: Long) {
        // Round up so the message shows whole seconds remaining
        val secs = ((millisUntilFinished + 999L) / 1000L).toInt()
        dialog.setMessage(activity.getString(R.string.autolock_warning_message, secs))
    }
    override fun onFinish() {
        dialog.setMessage(activity.getString(R.string.autolock_warning_message, 0))
    }
}
