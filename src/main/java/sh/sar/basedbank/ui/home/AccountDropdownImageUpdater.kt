package sh.sar.basedbank.ui.home

import com.google.android.material.imageview.ShapeableImageView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the image off the main thread, caches it and shows it if the view still belongs to the same key.
internal class AccountDropdownImageUpdater(
    private val fragment: TransferFragment,
    private val localKey: String,
    private val imageView: ShapeableImageView
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The load runs on the IO dispatcher, and the code after it resumes on the caller's
        // context for the view update.
        val bitmap = withContext(Dispatchers.IO, AccountDropdownBitmapLoader(fragment, localKey))
        // With no stored image the cache and the view are left as they were, so whatever the view
        // showed stays.
        if (bitmap != null) {
            // The cache is filled before the tag check, whatever row the view now belongs to.
            fragment.dropdownProfileImageCache.put(localKey, bitmap)
            // Recycled views may be rebound to another key while loading, so the tag check stops a
            // late image landing on the wrong row. The cache is still filled.
            if (imageView.tag == localKey) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
