/*
 * Maps a BankContact to a ContactDisplay on the FAHIPAY network with canTransfer, canEdit and
 * canDelete all set to false.
 */
package sh.sar.basedbank.util.fahipayapi

import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.ContactDisplay
import sh.sar.basedbank.util.TransferNetwork

object FahipayContactParser {

    /**
     * A blank bank name or currency becomes null through ifBlank. No detail line is set, and the
     * transfer subtitle is just the account number.
     */
    fun displayData(contact: BankContact) = ContactDisplay(
        id          = contact.benefNo,
        name    = contact.benefNickName,
        realName        = contact.benefName,
        accountNumber     = contact.benefAccount,
        categoryId  = contact.benefCategoryId,
        network          = TransferNetwork.FAHIPAY,
        bankColor        = contact.bankColor,
        detail         = null,
        bankName        = contact.benefBankName.ifBlank { null },
        currency   = contact.transferCyDesc.ifBlank { null },
        imageHash  = contact.customerImgHash,
        profileId        = contact.profileId,
        transferSubtitle  = contact.benefAccount,
        canTransfer         = false,
        canEdit    = false,
        canDelete = false,
    )
}
