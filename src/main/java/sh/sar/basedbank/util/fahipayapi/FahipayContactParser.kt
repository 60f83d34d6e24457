package sh.sar.basedbank.util.fahipayapi

import sh.sar.basedbank.api.models.BankContact
import sh.sar.basedbank.util.ContactDisplay
import sh.sar.basedbank.util.TransferNetwork

/**
 * Fahipay contacts always use the Fahipay network and support none of the extra transfer scopes.
 */
object FahipayContactParser {

    /**
     * Blank bank name or currency description becomes null so the display can leave those fields
     * out. The transfer amount display shows only the beneficiary account.
     */
    fun displayData(contact: BankContact) = ContactDisplay(
        benefNo          = contact.benefNo,
        benefNickName    = contact.benefNickName,
        benefName        = contact.benefName,
        benefAccount     = contact.benefAccount,
        benefCategoryId  = contact.benefCategoryId,
        network          = TransferNetwork.FAHIPAY,
        bankColor        = contact.bankColor,
        subtitle         = null,
        bankLabel        = contact.benefBankName.ifBlank { null },
        transferCyDesc   = contact.transferCyDesc.ifBlank { null },
        customerImgHash  = contact.customerImgHash,
        profileId        = contact.profileId,
        transferAmountDisplay  = contact.benefAccount,
        hasExchNoScope         = false,
        hasPrevalidateScope    = false,
        supportsTransactionHash = false,
    )
}
