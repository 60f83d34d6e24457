/*
 * Defines an exception that carries only a message and adds nothing else.
 */
package sh.sar.basedbank.api.mib

class MibLookupException(message: String) : Exception(message)
