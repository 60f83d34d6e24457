/*
 * Holds one financing deal as scraped from the financing page: amounts and counts are numbers,
 * while dates stay raw strings.
 */
package sh.sar.basedbank.api.mib

/**
 * MibFinancingClient fills this with empty strings or zero wherever an attribute is missing.
 */
data class MibFinanceDeal(
    val dealNo: String,
    val productDesc: String,
    val dealStatus: String,
    val statusDesc: String,
    val dealAmount: Double,
    val paidAmount: Double,
    val outstandingAmount: Double,
    val dealDate: String,
    val overdueAmount: Double,
    val installmentAmount: Double,
    val noOfInstallments: Int,
    val lastPaidDate: String,
    val lastPayAmount: Double,
    val currency: String
)
