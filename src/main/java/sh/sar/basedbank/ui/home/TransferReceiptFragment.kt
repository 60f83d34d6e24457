package sh.sar.basedbank.ui.home

import android.graphics.Bitmap
import androidx.fragment.app.Fragment

class TransferReceiptFragment : Fragment() {
    companion object {
        fun newInstance(data: TransferReceiptData, toPhoto: Bitmap?): TransferReceiptFragment = TODO("issue 10")
    }
}
