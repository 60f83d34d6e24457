/*
 * Shows a bitmap as the recipient photo, and keeps it in loadedToPhoto when the view still exists.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.widget.ImageView

internal fun TransferFragment.showToPhoto(bitmap: Bitmap) {
    if (_binding == null) return
    binding.ivToPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
    binding.ivToPhoto.setImageBitmap(bitmap)
    loadedToPhoto = bitmap
}
