package sh.sar.basedbank.util

/**
 * One row of the contact list, built from a BankContact by ContactListParser. The can* flags
 * decide which actions are offered, and network picks the delete path in ContactManager.
 */
data class ContactDisplay(
    val id: String,
    val name: String,
    val realName: String,
    val accountNumber: String,       // IBAN for MIB, account ID for BML
    val categoryId: String,
    val network: TransferNetwork,
    val bankColor: String,           // hex color for bank badge
    val detail: String?,             // card number for MIB, MPU# for BML
    val bankName: String?,           // display name for MIB bank (BenefBankName/benefBank)
    val currency: String?,           // currency from MIB beneficiary list
    val imageHash: String?,          // profile picture hash (BML); null for MIB
    val profileId: String,           // MIB profile ID / BML profile ID
    val transferSubtitle: String,    // bank + account display for transfer confirmation
    val canTransfer: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean,
)
