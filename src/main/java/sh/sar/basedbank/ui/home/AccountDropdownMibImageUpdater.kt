package sh.sar.basedbank.ui.home

import com.google.android.material.imageview.ShapeableImageView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sh.sar.basedbank.api.mib.MibSession

// Fetches the avatar off the main thread, caches it and shows it if the view still belongs to the same hash.
internal class AccountDropdownMibImageUpdater(
    private val fragment: TransferFragment,
    private val hash: String,
    private val imageView: ShapeableImageView,
    private val sess: MibSession?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The fetch runs on the IO dispatcher, and the code after it resumes on the caller's
        // context for the view update.
        val bitmap = withContext(Dispatchers.IO, AccountDropdownMibBitmapLoader(sess, fragment, hash))
        if (bitmap != null) {
            fragment.dropdownProfileImageCache.put(hash, bitmap)
            // The hash serves as both cache key and view tag, so a view rebound to another hash
            // keeps its image. The cache still gets this one.
            if (imageView.tag == hash) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
