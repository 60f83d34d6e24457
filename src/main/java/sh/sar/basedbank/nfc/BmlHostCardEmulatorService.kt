package sh.sar.basedbank.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import sh.sar.basedbank.api.bml.BmlWalletToken

/**
 * Card emulation for BML tap to pay. A terminal selects the payment directory, then the card
 * application, asks for processing options and reads the one record that holds the armed token as
 * track 2 equivalent data (tag 57). Reading it completes the payment and disarms the token; with no
 * token armed every command is refused.
 */
class BmlHostCardEmulatorService : HostApduService() {

    companion object {
        /** The payment directory every contactless terminal selects first. */
        private const val PPSE = "325041592E5359532E4444463031"
        /** The card application answered for; it is also the aid-group in apdu_service.xml. */
        const val AID = "A0000000031010"

        private const val SW_OK = "9000"
        private const val SW_NOT_FOUND = "6A82"
        private const val SW_CONDITIONS_NOT_SATISFIED = "6985"
        private const val SW_INS_NOT_SUPPORTED = "6D00"

        /**
         * Kept in the companion so the code that arms the token and the service instance the
         * system creates share it; Volatile because NFC callbacks and UI code run on different
         * threads.
         */
        @Volatile private var token: BmlWalletToken? = null
        @Volatile private var onTransactionComplete: ((Boolean) -> Unit)? = null

        fun setToken(token: BmlWalletToken) { this.token = token }
        fun clearToken() { token = null }
        fun setOnTransactionComplete(callback: ((Boolean) -> Unit)?) { onTransactionComplete = callback }

        /** "D" in track 2 is the field separator nibble; an odd count is padded with F. */
        internal fun track2(t: BmlWalletToken): String {
            val digits = { s: String -> s.filter { it.isDigit() } }
            val raw = digits(t.token) + "D" + digits(t.expiry) + digits(t.serviceCode) + digits(t.data)
            return if (raw.length % 2 == 0) raw else raw + "F"
        }

        /**
         * The length byte is the value's byte count, e.g. value "0000" gives "82" + "02" + "0000"
         * for tag 82.
         */
        private fun tlv(tag: String, value: String): String =
            tag + "%02X".format(value.length / 2) + value

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
        private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** Set once the terminal has read the record, so leaving the field afterwards is no failure. */
    @Volatile private var completed = false

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        // With no armed token every command, SELECT included, gets 6985.
        val armed = token ?: return bytes(SW_CONDITIONS_NOT_SATISFIED)
        val apdu = hex(commandApdu)
        val response = when {
            apdu.startsWith("00A40400") -> {
                // Byte 4 is Lc, the name length in bytes; the name starts at hex offset 10, after
                // the four header bytes and Lc.
                val name = apdu.substring(10, 10 + 2 * commandApdu[4].toInt())
                when (name) {
                    PPSE -> tlv("6F", tlv("84", PPSE) + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID) + tlv("87", "01"))))) + SW_OK
                    // Selecting the card application starts a new read, so an earlier completion
                    // no longer counts.
                    AID -> { completed = false; tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", hex("BML".toByteArray())))) + SW_OK }
                    else -> SW_NOT_FOUND
                }
            }
            // AIP (magstripe mode) and an AFL pointing at SFI 1, record 1.
            apdu.startsWith("80A8") -> tlv("77", tlv("82", "0000") + tlv("94", "08010100")) + SW_OK
            apdu.startsWith("00B2") -> {
                // The 9F36 value is the first two bytes of appCode as hex, left padded with '0' to
                // four digits, e.g. appCode "7" gives "0037".
                val record = tlv("70", tlv("57", track2(armed)) + tlv("9F36", hex(armed.appCode.toByteArray()).take(4).padStart(4, '0')))
                // Set before the token is cleared, so onDeactivated sees completed and reports no
                // failure; with the token gone later commands are refused, giving one read per
                // arming.
                completed = true
                token = null
                onTransactionComplete?.invoke(true)
                record + SW_OK
            }
            else -> SW_INS_NOT_SUPPORTED
        }
        return bytes(response)
    }

    override fun onDeactivated(reason: Int) {
        // The terminal went away before reading the token: the payment did not happen.
        if (!completed && token != null) onTransactionComplete?.invoke(false)
    }
}
