package sh.sar.basedbank.ui.home

import android.content.Context
import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.R
import sh.sar.basedbank.api.mib.MibProfile

/**
 * Dismisses the dialog whatever the outcome. On success nothing is patched in place: caches are
 * cleared and the whole login is rebuilt by relogin.
 */
internal suspend fun SettingsLoginsFragment.uploadMibProfileImage(
    dialog: AlertDialog, context: Context, app: BasedBankApp,
    loginId: String, profile: MibProfile, bitmap: Bitmap
) {
    // The upload runs on the IO dispatcher, under the MIB session's lock as its profile switch
    // must; the rest resumes on the caller's dispatcher, so the dialogs below are built after it returns.
    val result = withContext(Dispatchers.IO) { app.mibMutex.withLock { uploadMibProfileImageResult(app, loginId, profile, bitmap) } }
    // Dismissed before either branch, so the failure dialog never opens on top of it.
    dialog.dismiss()
    // A null result means the upload failed; caches are kept and no relogin happens.
    if (result == null) {
        MaterialAlertDialogBuilder(context)
            .setMessage(getString(R.string.profile_image_upload_failed))
            .setPositiveButton(R.string.close, null)
            .show()
    } else {
        // Caches are cleared before relogin so the new image is fetched fresh.
        clearAllCaches(context)
        (activity as? HomeActivity)?.relogin()
    }
}
