package sh.sar.basedbank.ui.home

import android.content.Context

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import sh.sar.basedbank.BasedBankApp

/**
 * Removes one profile picture behind the given progress dialog, then wipes the caches and logs in
 * again so the change shows everywhere.
 */
class RemoveProfileImage(
    private val progress: AlertDialog,
    private val fragment: SettingsLoginsFragment,
    private val ctx: Context,
    private val app: BasedBankApp,
    private val target: SettingsLoginsFragment.PendingImageTarget,
) {
    suspend fun run() {
        // Only the removal itself runs on the IO dispatcher, under the MIB session's lock for its
        // profile switch; the dialog dismissal, cache clearing and relogin below run after it
        // finishes, back on the caller's context.
        withContext(Dispatchers.IO) { app.mibMutex.withLock { fragment.removeProfileImageInBackground(app, target) } }
        // Closed only once the removal has returned; MIB failures are swallowed inside it, so the
        // dialog still closes.
        progress.dismiss()
        fragment.clearAllCaches(ctx)
        (fragment.activity as? HomeActivity)?.relogin()
    }
}
