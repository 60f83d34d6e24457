/*
 * Shows a bitmap as the center-cropped source photo, doing nothing once the binding is gone.
 */
package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import android.widget.ImageView

internal fun TransferFragment.showFromPhoto(bitmap: Bitmap) {
    if (_binding == null) return
    binding.ivFromPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
    binding.ivFromPhoto.setImageBitmap(bitmap)
}
