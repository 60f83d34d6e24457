/*
 * Holds one foreign spending limit entry: overall usage and caps, plus remaining amount and limit
 * for each of the ATM, e-commerce and POS channels.
 */
package sh.sar.basedbank.api.bml

/**
 * The parser fills a missing amount with 0.0 and a missing flag with false.
 */
data class BmlForeignLimit(
    val type:              String,
    val used:              Double,
    val totalLimit:        Double,
    val generalCap:        Double,
    val generalRemaining:  Double,
    val medicalRemaining:  Double,
    val isAtmEnabled:      Boolean,
    val isPosEnabled:      Boolean,
    val atmRemaining:      Double,
    val atmLimit:          Double,
    val ecomRemaining:     Double,
    val ecomLimit:         Double,
    val posRemaining:      Double,
    val posLimit:          Double
)
