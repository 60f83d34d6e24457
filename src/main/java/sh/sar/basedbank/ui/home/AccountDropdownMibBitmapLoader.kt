/*
 * Fetches one avatar through the fragment's mibHandler as a suspend function for withContext,
 * giving null when no session exists.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

import sh.sar.basedbank.api.mib.MibSession

// Fetches the avatar for the given hash, or nothing without a session.
internal class AccountDropdownMibBitmapLoader(
    private val sess: MibSession?,
    private val fragment: TransferFragment,
    private val hash: String
) : suspend (CoroutineScope) -> Bitmap? {

    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        val session = sess
        return if (session != null) {
            fragment.mibHandler.fetchAvatar(session, hash, true)
        } else {
            // Without a session no request is made and the caller receives null.
            null
        }
    }
}
