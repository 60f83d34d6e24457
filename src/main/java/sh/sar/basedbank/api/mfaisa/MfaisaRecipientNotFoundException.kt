/*
 * Exception with a fixed message saying a number has no wallet.
 */
package sh.sar.basedbank.api.mfaisa

class MfaisaRecipientNotFoundException : Exception("No M-Faisa wallet found for this number")
