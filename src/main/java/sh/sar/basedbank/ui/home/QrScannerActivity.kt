package sh.sar.basedbank.ui.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import de.markusfisch.android.zxingcpp.ZxingCpp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.sar.basedbank.R

/**
 * Scans a QR code and returns its text as the "qr_content" extra. The screen is a camera preview
 * with a hint under it, built in code (there is no layout for it).
 */
class QrScannerActivity : AppCompatActivity() {

    /** Hands camera frames to the scanner: the device camera in the app; a host can put another in its place. */
    interface FrameSource {
        fun start(activity: QrScannerActivity, preview: FrameLayout, onFrame: (Bitmap) -> Unit)
        fun stop()
    }

    companion object {
        /** Makes the frame source of the next scanner opened. */
        var frameSource: () -> FrameSource = { CameraFrameSource() }
        private const val REQUEST_CAMERA = 1
    }

    private lateinit var preview: FrameLayout
    private lateinit var source: FrameSource
    private var started = false
    private var done = false
    /** Frames arriving while one is being decoded are dropped. */
    private val busy = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = FrameLayout(this)
        val hint = TextView(this).apply {
            setText(R.string.label_scan_qr_code)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(hint, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
        // Read once per screen, so changing frameSource later leaves an open scanner on the source
        // it already has.
        source = frameSource()
        if (!hasCamera()) requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }

    private fun hasCamera() = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without the camera there is nothing to scan; the caller sees a cancelled result.
        if (requestCode == REQUEST_CAMERA && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) finish()
    }

    // The camera is held only while the screen is in front; onResume follows the permission dialog.
    override fun onResume() {
        super.onResume()
        // Before the permission is granted this does nothing; the grant closes the dialog, and the
        // onResume that follows starts the source.
        if (hasCamera() && !started) {
            started = true
            source.start(this, preview, ::onFrame)
        }
    }

    override fun onPause() {
        super.onPause()
        // started is cleared so the next onResume opens the camera again; stop is not called twice
        // for one start.
        if (started) source.stop()
        started = false
    }

    private fun onFrame(frame: Bitmap) {
        // A compareAndSet from false lets exactly one decode run at a time; frames that arrive
        // meanwhile are dropped, not queued, so slow decoding never builds a backlog.
        if (done || !busy.compareAndSet(false, true)) return
        lifecycleScope.launch {
            val text = withContext(Dispatchers.Default) { read(frame) }
            // Cleared before the result check, so a frame with no code lets the next frame in.
            busy.set(false)
            // done is checked again because the screen may already have finished while this decode
            // ran.
            if (text == null || done) return@launch
            done = true
            setResult(RESULT_OK, Intent().putExtra("qr_content", text))
            finish()
        }
    }

    /** Decoded as MainActivity decodes a shared image: local-average binarizer first, then global histogram. */
    private fun read(frame: Bitmap): String? = try {
        // The same options object is changed by both apply calls, so the second read runs with
        // GLOBAL_HISTOGRAM; it runs only if the first returns null.
        val opts = ZxingCpp.ReaderOptions(tryHarder = true, tryRotate = true, tryInvert = true, maxNumberOfSymbols = 1)
        (ZxingCpp.readBitmap(frame, 0, 0, frame.width, frame.height, 0, opts.apply { binarizer = ZxingCpp.Binarizer.LOCAL_AVERAGE })
            ?: ZxingCpp.readBitmap(frame, 0, 0, frame.width, frame.height, 0, opts.apply { binarizer = ZxingCpp.Binarizer.GLOBAL_HISTOGRAM }))
            ?.firstOrNull()?.text
    } catch (_: Exception) {
        // A decoder exception counts as "no code in this frame", so scanning simply goes on.
        null
    }
}

/**
 * The device's back camera through the platform Camera API (no camera library is in the build):
 * the preview is drawn in a SurfaceView, and each preview frame's luminance goes to the scanner as
 * a grey bitmap, which is all a QR reader looks at.
 */
@Suppress("DEPRECATION")
private class CameraFrameSource : QrScannerActivity.FrameSource {
    private var camera: Camera? = null

    override fun start(activity: QrScannerActivity, preview: FrameLayout, onFrame: (Bitmap) -> Unit) {
        // A fresh SurfaceView per start; removeAllViews drops the one from the previous resume.
        val surface = SurfaceView(activity)
        preview.removeAllViews()
        preview.addView(surface)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // If the camera cannot be opened, the preview stays black and no frame ever
                // arrives.
                val cam = try { Camera.open() } catch (_: Exception) { null } ?: return
                camera = cam
                // Turns only the drawn preview; frames still arrive in sensor orientation, which
                // tryRotate in the reader covers.
                cam.setDisplayOrientation(90)
                cam.setPreviewDisplay(holder)
                // Read once: every callback buffer is taken to have this width and height.
                val size = cam.parameters.previewSize
                cam.setPreviewCallback { data, _ -> onFrame(luminanceBitmap(data, size.width, size.height)) }
                cam.startPreview()
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            // stop also clears camera, so a later stop from onPause does nothing.
            override fun surfaceDestroyed(holder: SurfaceHolder) = stop()
        })
    }

    override fun stop() {
        camera?.run {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /** The Y plane that leads an NV21 preview frame, as opaque grey pixels. */
    private fun luminanceBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap {
        // In NV21 the first width * height bytes are luminance, so 640 x 480 gives 307200 grey
        // pixels; the chroma bytes after them are ignored.
        val pixels = IntArray(width * height) {
            // Bytes are signed, so the mask turns -1 into 255 instead of a negative value.
            val y = nv21[it].toInt() and 0xFF
            (0xFF shl 24) or (y shl 16) or (y shl 8) or y
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
