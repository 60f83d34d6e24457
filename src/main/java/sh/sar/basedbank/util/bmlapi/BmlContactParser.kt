/*
 * Turns a BML beneficiary record into the shared ContactDisplay shape, tagged with the BML
 * transfer network.
 */
package sh.sar.basedbank.util.bmlapi

import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.ContactDisplay
import sh.sar.basedbank.util.TransferNetwork

/**
 * Maps BML beneficiary contacts to [ContactDisplay].
 */
object BmlContactParser {
    /**
     * Arguments are positional, so their order must match the ContactDisplay constructor. A blank
     * bank name or currency description becomes null. The subtitle joins name, currency and bank
     * with " · " separators.
     */
    fun displayData(contact: BankContact): ContactDisplay = ContactDisplay(
        contact.benefNo,
        contact.benefNickName,
        contact.benefName,
        contact.benefAccount,
        contact.benefCategoryId,
        TransferNetwork.BML,
        contact.bankColor,
        "${contact.benefName} · ${contact.transferCyDesc} · ${contact.benefBankName}",
        contact.benefBankName.ifBlank { null },
        contact.transferCyDesc.ifBlank { null },
        contact.customerImgHash,
        contact.profileId,
        "${contact.benefBankName} · ${contact.benefAccount}",
        true,
        true,
        true
    )
}
