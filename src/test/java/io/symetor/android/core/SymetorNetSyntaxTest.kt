/*
 * Checks that SymetorNetSyntax.isIpAddress and SymetorEndpointPolicy.classify agree on IPv6 text:
 * every accepted form is classified IPV6 and every rejected form classifies as null.
 */
package io.symetor.android.core

import io.symetor.android.product.SymetorEndpointKind
import io.symetor.android.product.SymetorEndpointPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The address rules that profile endpoints, tun inbounds and bypass CIDRs are checked against. */
class SymetorNetSyntaxTest {
    @Test
    fun ipv6TakesEightGroupsOrOneCompression() {
        // Eight groups, or a single "::" standing for the missing zero groups at start, middle or
        // end; hex case does not matter.
        listOf("1:2:3:4:5:6:7:8", "::", "::1", "fe80::1", "1::", "2001:DB8:0:0:1::1", "1:2:3:4:5:6:7::").forEach {
            assertTrue(it, SymetorNetSyntax.isIpAddress(it))
            assertEquals(it, SymetorEndpointKind.IPV6, SymetorEndpointPolicy.classify(it))
        }
        // Rejected: too few groups without "::", two compressions, a lone leading or trailing
        // colon, "::" after eight groups, and nine groups.
        listOf(":", "1:2", "1:2:3:4:5:6:7", "1::2::3", ":1::2", "1::2:", "1:2:3:4:5:6:7:8::", "1:2:3:4:5:6:7:8:9").forEach {
            assertFalse(it, SymetorNetSyntax.isIpAddress(it))
            assertNull(it, SymetorEndpointPolicy.classify(it))
        }
        assertTrue(SymetorNetSyntax.isCidr("2001:db8::/32"))
        // The prefix must itself be a valid address; two groups with no compression are not.
        assertFalse(SymetorNetSyntax.isCidr("2001:db8/32"))
    }
}
