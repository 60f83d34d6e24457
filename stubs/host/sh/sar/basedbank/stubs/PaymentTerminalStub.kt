package sh.sar.basedbank.stubs

import android.nfc.cardemulation.HostApduService
import org.robolectric.Robolectric
import sh.sar.basedbank.nfc.BmlHostCardEmulatorService

/**
 * Stands in for a contactless payment terminal (the shop's card reader the phone is held to): the
 * NFC field and the reader are hardware this host lacks. It sends the app's card-emulation service
 * the commands a terminal sends for a magstripe-mode read (SELECT PPSE, SELECT the card
 * application, GET PROCESSING OPTIONS, READ RECORD) and takes the track 2 equivalent data (tag 57)
 * out of the record. No cryptograms, no authorisation: only the read the app answers.
 */
object PaymentTerminalStub {

    /** What one tap read: the status word of each command, and the track 2 data if the card gave it. */
    class Tap(val statusWords: List<String>, val track2: String?)

    fun tap(): Tap {
        val card = Robolectric.buildService(BmlHostCardEmulatorService::class.java).create().get()
        val statusWords = mutableListOf<String>()
        var track2: String? = null
        /**
         * The AID and GPO data are fixed, while a real terminal takes the AID from the PPSE answer
         * and fills in the card's PDOL.
         */
        val commands = listOf(
            select("325041592E5359532E4444463031"),   // "2PAY.SYS.DDF01"
            select("A0000000031010"),
            "80A8000002830000",                        // GPO with an empty PDOL
            "00B2010C00",                              // READ RECORD 1 of SFI 1
        )
        for (command in commands) {
            val response = hex(card.processCommandApdu(bytes(command), null))
            val sw = response.takeLast(4)
            statusWords += sw
            if (sw != "9000") break
            if (command.startsWith("00B2")) track2 = find(response.dropLast(4), "57")
        }
        card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        return Tap(statusWords, track2)
    }

    private fun select(aid: String) = "00A40400" + "%02X".format(aid.length / 2) + aid + "00"

    /** Walks the BER-TLV tree (one-byte lengths are all the card uses) for the first [tag]. */
    private fun find(data: String, tag: String): String? {
        var i = 0
        while (i < data.length) {
            val t = if (data.substring(i, i + 2).toInt(16) and 0x1F == 0x1F) data.substring(i, i + 4) else data.substring(i, i + 2)
            i += t.length
            val len = data.substring(i, i + 2).toInt(16) * 2
            i += 2
            val value = data.substring(i, i + len)
            i += len
            if (t == tag) return value
            // Constructed tags (bit 6 of the first byte) hold more TLVs.
            if (t.substring(0, 2).toInt(16) and 0x20 != 0) find(value, tag)?.let { return it }
        }
        return null
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
    private fun bytes(h: String) = ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
