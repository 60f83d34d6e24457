/*
 * Keeps one JPEG image per key under profile_images in app-private storage, swallowing every I/O
 * error so callers see only null, false or nothing. Every operation resolves its path through dir,
 * which creates the directory on each call. Small helpers build keys or pull a login id from a
 * tag.
 */
package sh.sar.basedbank.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object ProfileImageStore {

    private fun dir(context: Context): File {
        val d = File(context.filesDir, "profile_images")
        d.mkdirs()
        return d
    }

    private fun file(context: Context, key: String): File {
        val safeKey = key.replace(Regex(""), "_")
        return File(dir(context), "$safeKey.jpg")
    }

    /**
     * Writes at JPEG quality 90, replacing any earlier image for the key.
     */
    fun save(context: Context, key: String, bitmap: Bitmap) {
        try {
            file(context, key).outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
        } catch (_: Exception) {
        }
    }

    fun load(context: Context, key: String): Bitmap? {
        return try {
            val f = file(context, key)
            // decodeFile also returns null when the file cannot be decoded.
            if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
        } catch (_: Exception) {
            null
        }
    }

    fun delete(context: Context, key: String) {
        try {
            file(context, key).delete()
        } catch (_: Exception) {
        }
    }

    fun exists(context: Context, key: String): Boolean {
        return try {
            file(context, key).exists()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Deletes only the files inside the directory, not the directory itself.
     */
    fun clearAll(context: Context) {
        try {
            dir(context).listFiles()?.forEach { it.delete() }
        } catch (_: Exception) {
        }
    }

    fun bmlKey(profileId: String) = "" + profileId

    fun fahipayKey(loginId: String) = "fahipay_$loginId"

    /**
     * Returns the text after the first underscore, or the whole tag when it has none, so x_a_b
     * gives a_b.
     */
    fun loginIdFromTag(loginTag: String): String =
        loginTag.substringAfter('_', loginTag)
}
