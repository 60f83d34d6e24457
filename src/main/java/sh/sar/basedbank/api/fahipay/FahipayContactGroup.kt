/*
 * Groups saved Fahipay contacts under one category id and label.
 */
package sh.sar.basedbank.api.fahipay

import sh.sar.basedbank.api.models.BankContact

data class FahipayContactGroup(
    val categoryId: String,
    val label: String,
    val contacts: List<BankContact>
)
