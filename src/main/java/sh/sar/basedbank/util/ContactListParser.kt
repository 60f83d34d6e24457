/*
 * Turns raw BankContact records into ContactDisplay values by picking a network parser from the
 * contact's category or type; fromList drops the contacts that no parser claims.
 */
package sh.sar.basedbank.util

import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.bmlapi.BmlContactParser
import sh.sar.basedbank.util.fahipayapi.FahipayContactParser
import sh.sar.basedbank.util.mibapi.MibContactParser

/** Central dispatch — delegates network-specific parsing to the responsible API class. */
object ContactListParser {
    /**
     * Checks run top to bottom, so a BML category wins even if benefType is FAHIPAY or I, L or S;
     * other contacts map to null.
     */
    fun from(contact: BankContact): ContactDisplay? = when {
        contact.benefCategoryId == "BML"       -> BmlContactParser.displayData(contact)
        contact.benefType       == "FAHIPAY"   -> FahipayContactParser.displayData(contact)
        contact.benefType       in setOf("I","L","S") -> MibContactParser.displayData(contact)
        else -> null
    }

    fun fromList(contacts: List<BankContact>): List<ContactDisplay> =
        contacts.mapNotNull { from(it) }
}
