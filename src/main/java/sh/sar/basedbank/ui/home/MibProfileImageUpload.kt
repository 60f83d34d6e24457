/*
 * Looks up a session and login flow from the app's per-login maps, then switches that session to
 * the target profile before encoding and uploading.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream

import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.mib.MibLoginFlow
import sh.sar.basedbank.api.mib.MibProfile
import sh.sar.basedbank.api.mib.MibSession

/**
 * Scale to fit within 100x100, compress to JPEG, base64, then upload.
 * Returns null on any failure.
 */
class MibProfileImageUpload(
    private val app: BasedBankApp,
    private val loginId: String,
    private val profile: MibProfile,
    private val bitmap: Bitmap,
) {
    fun run(): String? = try {
        // Falls back to any MIB session when this login has none, but the flow must belong to this
        // exact login.
        val session: MibSession = app.mibSessions[loginId] ?: app.anyMibSession() ?: return null
        val flow: MibLoginFlow = app.mibLoginFlows[loginId] ?: return null
        flow.switchProfile(session, profile)
        val maxDim = 100
        // Capping at 1 means images already within 100x100 are never enlarged; 400x200 gives
        // min(0.25, 0.5, 1) = 0.25, scaled to 100x50.
        val ratio = minOf(maxDim.toFloat() / bitmap.width, maxDim.toFloat() / bitmap.height, 1f)
        val scaled = if (ratio < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), true)
        } else bitmap
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        flow.uploadProfileImage(session, profile, b64)
    } catch (_: Exception) {
        null
    }
}
