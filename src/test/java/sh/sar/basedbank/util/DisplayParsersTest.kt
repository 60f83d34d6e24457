/*
 * Checks the display parsers on hand-built models. PaymvQrParser reads the fields of a QR string,
 * and AccountListParser and AccountHistoryParser turn a BankAccount into a row or a header for
 * each bank. ContactListParser maps each contact's type to a TransferNetwork. The account and
 * contact helpers fix every other argument, so each case varies only the bank, type, product,
 * blocked amount or status.
 */
package sh.sar.basedbank.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.sar.basedbank.R
import sh.sar.basedbank.api.models.BankAccount
import sh.sar.basedbank.api.models.BankContact

@RunWith(RobolectricTestRunner::class)
class DisplayParsersTest {

    /**
     * Of the two balances given, account rows show 1500.00 and history headers show 1600.00 as the
     * working balance.
     */
    private fun account(bank: String, type: String, product: String = "SAVINGS ACCOUNT", blocked: String = "0.00", status: String = "Active") =
        BankAccount(bank, "Ali", type, "", "7730000012345", "Main", "MVR", product, "1500.00", "1600.00", blocked, "1500.00", status, null)

    private fun contact(type: String, category: String) =
        BankContact("9", "Real Name", "Nick", "7730000099999", type, "#123456", "BML", "", "S", "MVR", null, category)

    @Test
    fun paymvQrTlvIsReadBack() {
        // 26: merchant account info holding 03 = account; 54 amount; 59 name; 62 holding 08 purpose.
        val qr = "000201" + "2617" + "0313" + "7730000012345" + "5406" + "100.50" + "5903" + "ALI" + "6208" + "0804" + "rent"
        val data = PaymvQrParser.parse(qr)!!
        assertEquals("7730000012345", data.accountNumber)
        assertEquals("100.50", data.amount)
        assertEquals("ALI", data.merchantName)
        assertEquals("rent", data.purpose)
        // "***" is an open amount; a broken length stops the read without throwing.
        assertNull(PaymvQrParser.parse("5403***")!!.amount)
        // "XX" is not a number, so parsing stops there: the result is still non-null but has no
        // account.
        assertNull(PaymvQrParser.parse("26XX0313")!!.accountNumber)
    }

    @Test
    fun accountRowsPerBank() {
        val mib = AccountListParser.from(account("MIB", "P", blocked = "20.00"))!!
        assertEquals("7730000012345", mib.number)
        assertEquals("MVR 1500.00", mib.balance)
        assertEquals("MVR 20.00", mib.blockedBalance)
        assertEquals("Savings", AccountListParser.from(account("BML", "BML_CASA"))!!.typeLabel)
        val card = AccountListParser.from(account("BML", "BML_CREDIT", product = "VISA GOLD", status = "Block Plastic"))!!
        assertTrue(card.isCard)
        assertEquals(R.drawable.visa, card.cardBrandIcon)
        assertEquals("Block Plastic", card.statusLabel)
        // Loans and BML_DEBIT accounts give no row at all.
        assertNull(AccountListParser.from(account("BML", "BML_LOAN")))
        assertNull(AccountListParser.from(account("BML", "BML_DEBIT")))
        assertEquals("MVR 1500.00", AccountListParser.from(account("FAHIPAY", "FAHIPAY"))!!.balance)
        assertEquals("7730000012345", AccountListParser.from(account("MFAISA", "MFAISA"))!!.number)
        // An unknown bank gives null from both parsers.
        assertNull(AccountListParser.from(account("OTHER", "X")))
    }

    @Test
    fun historyHeadersPerBank() {
        val mib = AccountHistoryParser.from(account("MIB", "P", blocked = "5.00"))!!
        assertEquals("MIB", mib.bankPill)
        assertEquals("MVR 1600.00", mib.workingBalance)
        assertEquals("MVR 5.00", mib.blockedBalance)
        for (bank in listOf("BML", "FAHIPAY", "MFAISA")) {
            assertEquals("7730000012345", AccountHistoryParser.from(account(bank, bank))!!.number)
        }
        assertNull(AccountHistoryParser.from(account("OTHER", "X")))
    }

    @Test
    fun contactRowsPerBank() {
        val rows = ContactListParser.fromList(listOf(
            contact("I", "1"), contact("S", "1"), contact("L", "2"), contact("X", "BML"),
            contact("FAHIPAY", "f"), contact("Q", "1"),
        ))
        // Six contacts go in and five rows come out, in input order. Types I, S and L map to MIB,
        // SWIFT and LOCAL. The BML row comes from the "BML" category despite its type "X", and
        // type "Q" is dropped.
        assertEquals(listOf(TransferNetwork.MIB, TransferNetwork.SWIFT, TransferNetwork.LOCAL, TransferNetwork.BML, TransferNetwork.FAHIPAY), rows.map { it.network })
        // name is the nickname, and realName keeps the account holder's name.
        assertEquals("Nick", rows[0].name)
        assertEquals("Real Name", rows[0].realName)
        assertTrue(rows[0].canDelete)
        // The FAHIPAY contact cannot be deleted, unlike the MIB one.
        assertEquals(false, rows[4].canDelete)
    }
}
