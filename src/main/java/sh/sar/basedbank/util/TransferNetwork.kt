/*
 * Identifies which transfer route a contact or payment belongs to.
 */
package sh.sar.basedbank.util

enum class TransferNetwork {
    MIB,
    LOCAL,
    SWIFT,
    BML,
    FAHIPAY
}
