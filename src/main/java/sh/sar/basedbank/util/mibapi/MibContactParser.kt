/*
 * Maps a BankContact to a ContactDisplay with its network chosen from benefType, and with
 * transfer, edit and delete all enabled.
 */
package sh.sar.basedbank.util.mibapi

import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.ContactDisplay
import sh.sar.basedbank.util.TransferNetwork

object MibContactParser {

    fun displayData(contact: BankContact): ContactDisplay {
        // "I" maps to MIB and "S" maps to SWIFT. Any other value, including an empty one, maps to
        // LOCAL.
        val network = when (contact.benefType) {
            "I" -> TransferNetwork.MIB
            "S" -> TransferNetwork.SWIFT
            else -> TransferNetwork.LOCAL
        }
        // Detail and subtitle join their parts with " · " even when a part is blank, which leaves
        // empty segments. bankName and currency become null when blank.
        return ContactDisplay(
            id          = contact.benefNo,
            name    = contact.benefNickName,
            realName        = contact.benefName,
            accountNumber     = contact.benefAccount,
            categoryId  = contact.benefCategoryId,
            network          = network,
            bankColor        = contact.bankColor,
            detail         = contact.benefName + " · " + contact.transferCyDesc + " · " + contact.benefBankName,
            bankName        = contact.benefBankName.ifBlank { null },
            currency   = contact.transferCyDesc.ifBlank { null },
            imageHash  = contact.customerImgHash,
            profileId        = contact.profileId,
            transferSubtitle  = contact.benefBankName + " · " + contact.benefAccount,
            canTransfer         = true,
            canEdit    = true,
            canDelete = true,
        )
    }
}
