package sh.sar.basedbank.ui.home

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileOutputStream

/**
 * Save the QR bitmap to the device's Pictures folder as
 * `<SafeName>_PayMV_QR.png`. Never throws: any exception yields `false`.
 *
 * Returns `false` when MediaStore cannot create an entry. A missing output
 * stream for a created entry still counts as success.
 *
 * @param target the target whose display name is sanitised into the
 *   filename.
 */
internal suspend fun saveQrToPictures(
    target: PayMvQrFragment.QrTarget,
    fragment: PayMvQrFragment,
    bmp: Bitmap,
): Boolean {
    return try {
        // Every character outside A-Z, a-z, 0-9 and underscore becomes an underscore, so "Ali
        // Shop" yields "Ali_Shop_PayMV_QR.png"; different names can map to the same file.
        val fileName = "${
            target.name.replace(Regex("[^A-Za-z0-9_]"), "_")
        }_PayMV_QR.png"
        // API 29 and up writes through MediaStore with RELATIVE_PATH, which needs no storage
        // permission; older releases write the file path directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // Places the entry in the shared Pictures collection without a full file path.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            // A null URI from insert means no entry was created, which is the only non-exception
            // path that returns false.
            val uri = fragment.requireContext().contentResolver
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // A null stream is skipped rather than treated as failure, so the empty entry stays
            // and true is still returned.
            fragment.requireContext().contentResolver.openOutputStream(uri)
                .use { out ->
                    out?.let { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            // compress's result is not checked: once an entry exists, true is returned. PNG is
            // lossless, so the quality 100 has no effect.
            true
        } else {
            val pictures = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // The mkdirs result is ignored; if the folder cannot be made, FileOutputStream throws
            // and the catch returns false.
            pictures.mkdirs()
            // Overwrites any file with the same name, so two targets whose names sanitise alike
            // replace each other's image.
            FileOutputStream(File(pictures, fileName)).use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            true
        }
    } catch (e: Exception) {
        // A refused write, for instance one without storage permission before API 29, also ends
        // here as false.
        false
    }
}
