package sh.sar.basedbank.ui.home

import android.content.Context
import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.bml.BmlProfile
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.util.CredentialStore

class SettingsLoginsFragment : Fragment() {

    /** The login (and for MIB the profile) whose picture is being set or removed. */
    class PendingImageTarget(val bank: String, val loginId: String, val mibProfile: MibProfile?, val profileId: String)

    suspend fun activateBmlBusinessProfile(store: CredentialStore, loginId: String, profile: BmlProfile): Boolean = TODO("issue 13")
    fun removeProfileImageInBackground(app: BasedBankApp, target: PendingImageTarget): Unit = TODO("issue 13")
    fun clearAllCaches(ctx: Context): Unit = TODO("issue 13")
    fun uploadMibProfileImageResult(app: BasedBankApp, loginId: String, profile: MibProfile, bitmap: Bitmap): String? =
        MibProfileImageResult(app, loginId, profile, bitmap).run()
}
