package sh.sar.basedbank.ui.home

import android.graphics.BitmapFactory
import android.util.Base64
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.sar.basedbank.BasedBankApp

/**
 * Fetches a profile image by hash through the MIB session for a dropdown account row and caches it.
 */
internal class MibDropdownImageLoader(
    private val fragment: PayMvQrFragment,
    private val hash: String,
    private val imageView: ShapeableImageView,
    private val app: BasedBankApp,
) {
    /**
     * Any failure, missing session or flow, or undecodable data yields null, so nothing is cached
     * and the view keeps its current image.
     */
    suspend fun load() {
        val bitmap = withContext(Dispatchers.IO) {
            try {
                // Both a session and a flow are required; without either there is nothing to fetch
                // and the load ends quietly.
                val session = app.anyMibSession() ?: return@withContext null
                val flow = app.anyMibFlow() ?: return@withContext null
                val b64 = flow.fetchProfileImage(session, hash)
                if (b64 != null) {
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    // Returns null for bytes that are not a decodable image, which the null check
                    // below treats like a failed fetch.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } else null
            } catch (e: Exception) {
                null
            }
        }
        if (bitmap != null) {
            // Keyed by hash, so rows sharing a hash reuse one fetched bitmap.
            fragment.dropdownProfileImageCache.put(hash, bitmap)
            // Skip if the view has since been rebound to another key
            if (imageView.tag == hash) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
