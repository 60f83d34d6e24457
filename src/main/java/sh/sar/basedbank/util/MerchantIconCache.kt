/*
 * Saves merchant icon bitmaps as PNG files in the app cache directory, one file per URL. Write and
 * read errors are swallowed, so a missing or unreadable icon reaches callers only as a null from
 * load.
 */
package sh.sar.basedbank.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object MerchantIconCache {

    private fun file(context: Context, url: String): File {
        // Every character outside A–Z, a–z and 0–9 becomes an underscore, so "x.io/a" is stored as
        // micon_x_io_a.png.
        val name = "micon_" + url.replace(Regex("[^A-Za-z0-9]"), "_") + ".png"
        return File(context.cacheDir, name)
    }

    fun save(context: Context, url: String, bitmap: Bitmap) {
        try {
            FileOutputStream(file(context, url)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 90, it) }
        } catch (_: Exception) {}
    }

    fun load(context: Context, url: String): Bitmap? = try {
        BitmapFactory.decodeFile(file(context, url).absolutePath)
    } catch (_: Exception) {
        null
    }
}
