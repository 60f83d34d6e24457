/*
 * Reads one stored profile image as a suspend function, so it can be passed straight to
 * withContext.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

import sh.sar.basedbank.util.ProfileImageStore

// Loads the stored profile image for the given key.
internal class AccountDropdownBitmapLoader(
    private val fragment: TransferFragment,
    private val localKey: String
) : suspend (CoroutineScope) -> Bitmap? {

    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        // requireContext throws when the fragment is detached.
        return ProfileImageStore.load(fragment.requireContext(), localKey)
    }
}
