/*
 * Both loaders follow one pattern: mark the key in the caller's pending set, try the disk cache
 * and post a hit through the RecyclerView, or else fetch on IO in the view's lifecycle scope,
 * decode, save to disk and deliver on the main thread. The pending set is what prevents repeat
 * requests. It is cleared only when the fetch throws, so a key that returned early, got no data or
 * did not decode stays marked for as long as the caller keeps that set.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import sh.sar.basedbank.BasedBankApp
import sh.sar.basedbank.api.mib.MibContactsClient
import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.ContactImageCache
import sh.sar.basedbank.util.MerchantIconCache

// The history screens' row pictures: a contact's photo found by its nickname, and a merchant's
// icon by its URL. The disk caches come first; each name or URL is asked for once per screen.

internal fun Fragment.loadContactImage(
    benefNickName: String,
    pendingImageNames: MutableSet<String>,
    contacts: List<BankContact>?,
    recyclerView: RecyclerView,
    updateImage: (String, Bitmap) -> Unit,
) {
    // add returns false for a name already asked for; the name is marked before the checks below,
    // so it stays marked even when one of them returns early.
    if (!pendingImageNames.add(benefNickName)) return
    if (contacts == null) return
    val contact  = contacts.firstOrNull { it.benefNickName == benefNickName } ?: return
    val objectId = contact.customerImgHash ?: return
    val cached = ContactImageCache.load(requireContext(), objectId)
    // Posted rather than called, so updateImage runs later on the main thread and not inside the
    // current call.
    if (cached != null) { recyclerView.post { updateImage(benefNickName, cached) }; return }
    val app = requireActivity().application as BasedBankApp
    // With no MIB session no fetch is made and the name stays pending.
    val session = app.anyMibSession() ?: return
    // The view's lifecycle scope cancels the fetch when the fragment's view is destroyed.
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        try {
            val b64 = MibContactsClient().fetchProfileImageBase64(session, objectId) ?: return@launch
            // The image arrives as base64 text and is decoded to bytes before BitmapFactory reads
            // it.
            val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
            val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
            // Saved under the contact's image hash, the same key the cache check above uses.
            ContactImageCache.save(requireContext(), objectId, bmp)
            withContext(Dispatchers.Main) { updateImage(benefNickName, bmp) }
        } catch (e: Exception) { pendingImageNames.remove(benefNickName) }
    }
}

internal fun Fragment.loadMerchantIcon(
    url: String,
    pendingIconUrls: MutableSet<String>,
    recyclerView: RecyclerView,
    updateIconUrl: (String, Bitmap) -> Unit,
) {
    // Same once-per-key rule as contact images, keyed by the URL itself.
    if (!pendingIconUrls.add(url)) return
    val cached = MerchantIconCache.load(requireContext(), url)
    if (cached != null) { recyclerView.post { updateIconUrl(url, cached) }; return }
    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        try {
            // execute is blocking, which is why this runs on the IO dispatcher.
            val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
            val bytes = response.body?.bytes() ?: return@launch
            response.close()
            val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
            MerchantIconCache.save(requireContext(), url, bmp)
            withContext(Dispatchers.Main) { updateIconUrl(url, bmp) }
        } catch (e: Exception) { pendingIconUrls.remove(url) }
    }
}
