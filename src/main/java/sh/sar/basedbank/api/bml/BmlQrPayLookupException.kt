/*
 * Carries the server's numeric code when a pay-request lookup reports failure.
 */
package sh.sar.basedbank.api.bml

class BmlQrPayLookupException(val code: Int, message: String) : Exception(message)
