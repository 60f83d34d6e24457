package sh.sar.basedbank.stubs

import android.graphics.Bitmap
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import sh.sar.basedbank.ui.home.QrScannerActivity

/**
 * Stands in for the phone's camera, which Robolectric does not have: the QR scanner's frame source
 * hands it a single frame, a Bitmap of the QR code "held up" to it (drawn with zxing's QRCodeWriter),
 * where the device would stream camera preview frames.
 */
class CameraFrameStub(private val qrText: String) : QrScannerActivity.FrameSource {

    override fun start(activity: QrScannerActivity, preview: FrameLayout, onFrame: (Bitmap) -> Unit) {
        val matrix = QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 400, 400)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        onFrame(Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888))
    }

    /**
     * Nothing was opened in start, so there is nothing to release here.
     */
    override fun stop() {}

    companion object {
        /** The next scanner opened sees [qrText]. */
        fun install(qrText: String) {
            QrScannerActivity.frameSource = { CameraFrameStub(qrText) }
        }
    }
}
