/*
 * Fetches the contact groups for one Fahipay session with a fresh client and returns them
 * unchanged.
 */
package sh.sar.basedbank.ui.home

import sh.sar.basedbank.api.fahipay.FahipayContactGroup
import sh.sar.basedbank.api.fahipay.FahipayContactsClient
import sh.sar.basedbank.api.fahipay.FahipaySession

internal fun fahipayGroups(
    session: FahipaySession,
): List<FahipayContactGroup> =
    FahipayContactsClient().fetchContacts(session)
