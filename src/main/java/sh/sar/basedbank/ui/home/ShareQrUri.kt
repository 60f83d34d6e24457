package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

/**
 * Write [bmp] into the `qr` folder of the app cache dir and return a
 * FileProvider URI for it.
 *
 * Returns `null` on any failure.
 *
 * @param target used to derive a filesystem-safe filename prefix.
 */
internal suspend fun shareQrUri(
    fragment: PayMvQrFragment,
    target: PayMvQrFragment.QrTarget,
    bmp: Bitmap,
): Uri? {
    return try {
        // The "qr" subfolder is created on demand; a failure surfaces when the file is opened and
        // yields null.
        val dir = File(fragment.requireContext().cacheDir, "qr").apply { mkdirs() }
        val safeName = target.name.replace(Regex("[^A-Za-z0-9_]"), "_")
        // The same target name always maps to the same file, so a later share overwrites the
        // earlier image.
        val file = File(dir, "${safeName}_paymv_qr.png")
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match the provider declared in the manifest, or getUriForFile throws
        // and null is returned.
        FileProvider.getUriForFile(
            fragment.requireContext(),
            "${fragment.requireContext().packageName}.fileprovider",
            file,
        )
    } catch (e: Exception) {
        null
    }
}
