package sh.sar.basedbank.util.mibapi

import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.ContactDisplay
import sh.sar.basedbank.util.TransferNetwork

object MibContactParser {

    fun displayData(contact: BankContact): ContactDisplay {
        // Beneficiary type "I" maps to MIB and "S" to SWIFT; any other value, including empty,
        // falls back to local transfer.
        val network = when (contact.benefType) {
            "I" -> TransferNetwork.MIB
            "S" -> TransferNetwork.SWIFT
            else -> TransferNetwork.LOCAL
        }
        return ContactDisplay(
            benefNo          = contact.benefNo,
            benefNickName    = contact.benefNickName,
            benefName        = contact.benefName,
            benefAccount     = contact.benefAccount,
            benefCategoryId  = contact.benefCategoryId,
            network          = network,
            bankColor        = contact.bankColor,
            subtitle         = contact.benefName + " · " + contact.transferCyDesc + " · " + contact.benefBankName,
            bankLabel        = contact.benefBankName.ifBlank { null },
            transferCyDesc   = contact.transferCyDesc.ifBlank { null },
            customerImgHash  = contact.customerImgHash,
            profileId        = contact.profileId,
            transferAmountDisplay  = contact.benefBankName + " · " + contact.benefAccount,
            hasExchNoScope         = true,
            hasPrevalidateScope    = true,
            supportsTransactionHash = true,
        )
    }
}
