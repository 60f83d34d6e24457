/*
 * Holds one loan's amounts, interest rate, status, date strings and overdue repayment figures.
 */
package sh.sar.basedbank.api.bml

data class BmlLoanDetail(
    val loanAmount: Double,
    val outstandingAmt: Double,
    val repayAmount: Double,
    val intRate: Double,
    val loanStatus: String,
    val startDate: String,
    val endDate: String,
    val noOfRepayOverdue: Int,
    val overdueAmount: Double
)
