/*
 * Stores contact profile bitmaps as PNG files in the app cache directory, keyed by a hash string;
 * save and load share the same file naming, and clearAll removes every file using it. Errors are
 * swallowed, so load returns null and save writes nothing.
 */
package sh.sar.basedbank.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object ContactImageCache {

    /**
     * Each non-alphanumeric character becomes an underscore, so hash "a/b+c" maps to
     * cimg_a_b_c.png inside cacheDir.
     */
    private fun file(context: Context, hash: String) =
        File(context.cacheDir, "cimg_${hash.replace(Regex("[^A-Za-z0-9]"), "_")}.png")

    fun load(context: Context, hash: String): Bitmap? = try {
        BitmapFactory.decodeFile(file(context, hash).absolutePath)
    } catch (_: Exception) { null }

    fun save(context: Context, hash: String, bitmap: Bitmap) {
        try {
            FileOutputStream(file(context, hash)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 90, it) }
        } catch (_: Exception) {}
    }

    /** Remove all cached contact images. */
    fun clearAll(context: Context) {
        context.cacheDir.listFiles { f -> f.name.startsWith("cimg_") && f.name.endsWith(".png") }
            ?.forEach { it.delete() }
    }
}
