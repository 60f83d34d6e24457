package de.markusfisch.android.zxingcpp

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Stand-in for the zxing-cpp Android binding, which is not served to this build: only the members
 * MainActivity calls, handing the decoding to com.google.zxing:core. LOCAL_AVERAGE maps to zxing's
 * HybridBinarizer, GLOBAL_HISTOGRAM to its GlobalHistogramBinarizer.
 */
object ZxingCpp {

    enum class Binarizer { LOCAL_AVERAGE, GLOBAL_HISTOGRAM }

    enum class TextMode { PLAIN }

    class ReaderOptions(
        var tryHarder: Boolean = false,
        var tryRotate: Boolean = false,
        var tryInvert: Boolean = false,
        var tryDownscale: Boolean = false,
        var maxNumberOfSymbols: Int = 1,
        var textMode: TextMode = TextMode.PLAIN,
        var binarizer: Binarizer = Binarizer.LOCAL_AVERAGE,
    )

    class Result(val text: String)

    /** Null when no code is found in the crop, as the native binding returns. */
    fun readBitmap(
        bitmap: Bitmap, left: Int, top: Int, width: Int, height: Int, rotation: Int, options: ReaderOptions,
    ): List<Result>? {
        /**
         * The rotation argument and tryRotate, tryDownscale and maxNumberOfSymbols are ignored
         * here, though zxing-cpp applies them, and only QR codes are read.
         */
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, left, top, width, height)
        val source = RGBLuminanceSource(width, height, pixels)
        val sources = if (options.tryInvert) listOf(source, source.invert()) else listOf(source)
        val hints = if (options.tryHarder) mapOf(DecodeHintType.TRY_HARDER to true) else emptyMap()
        for (s in sources) {
            val binarizer = if (options.binarizer == Binarizer.LOCAL_AVERAGE) HybridBinarizer(s) else GlobalHistogramBinarizer(s)
            try {
                return listOf(Result(QRCodeReader().decode(BinaryBitmap(binarizer), hints).text))
            } catch (_: NotFoundException) {
            } catch (_: com.google.zxing.ChecksumException) {
            } catch (_: com.google.zxing.FormatException) {
            }
        }
        return null
    }
}
