package sh.sar.basedbank.ui.home

import androidx.appcompat.app.AppCompatActivity

/** Scans a QR code and returns its text as the "qr_content" extra. */
class QrScannerActivity : AppCompatActivity()
