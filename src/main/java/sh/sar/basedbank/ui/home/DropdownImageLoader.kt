package sh.sar.basedbank.ui.home

import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.sar.basedbank.util.ProfileImageStore

/**
 * Loads a stored profile image for a dropdown account row and caches it.
 */
internal class DropdownImageLoader(
    private val fragment: PayMvQrFragment,
    private val localKey: String,
    private val imageView: ShapeableImageView,
) {
    /**
     * Runs on the caller's dispatcher; only the store read moves to IO, so the cache put and view
     * update happen back on the calling context.
     */
    suspend fun load() {
        val bitmap = withContext(Dispatchers.IO) {
            ProfileImageStore.load(fragment.requireContext(), localKey)
        }
        if (bitmap != null) {
            // Cached even when the view was rebound, so a later bind for this key finds it without
            // reloading.
            fragment.dropdownProfileImageCache.put(localKey, bitmap)
            // Skip if the view has since been rebound to another key
            if (imageView.tag == localKey) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
