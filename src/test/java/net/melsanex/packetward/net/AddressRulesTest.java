/*
 * Tests CidrRange parsing and matching and IpAddressCodec's mapped-address and public-address
 * rules. mapped builds an IPv4-mapped IPv6 address from raw bytes, because
 * Inet6Address.getByAddress keeps it 16 bytes long, where InetAddress.getByName would turn such
 * text straight into an Inet4Address and skip normalize's own path.
 */
package net.melsanex.packetward.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

class AddressRulesTest {

    private static InetAddress address(String literal) throws UnknownHostException {
        return InetAddress.getByName(literal);
    }

    private static InetAddress mapped(int a, int b, int c, int d) throws UnknownHostException {
        byte[] bytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) a, (byte) b, (byte) c, (byte) d};
        return Inet6Address.getByAddress(null, bytes, -1);
    }

    @Test
    void invalidRangesParseToNull() {
        // In order: null, empty text, no slash, empty prefix, prefixes past 32 and below 0, an
        // octet over 255, three octets, a non-numeric prefix, a host name, an IPv6 prefix past 128
        // and a bad IPv6 group.
        for (String invalid : new String[] {null, "", "10.0.0.0", "10.0.0.0/", "10.0.0.0/33", "10.0.0.0/-1",
                "10.0.0.256/8", "10.0.0/8", "10.0.0.0/x", "proxy.example/8", "2001:db8::/129", "2001:zz8::/32"}) {
            assertNull(CidrRange.parse(invalid), invalid);
        }
    }

    @Test
    void ipv4RangesMatchTheirPrefixBitsOnly() throws UnknownHostException {
        // The surrounding spaces are trimmed. /23 checks two full bytes and the top seven bits of
        // the third: 2 is 00000010 and 3 is 00000011, which agree there, while 4 is 00000100 and
        // differs.
        CidrRange range = CidrRange.parse(" 192.0.2.0/23 ");
        assertTrue(range.contains(address("192.0.3.255")));
        assertFalse(range.contains(address("192.0.4.0")));
        // The mapped form is normalized to four bytes before matching, so it falls in the IPv4
        // range.
        assertTrue(range.contains(mapped(192, 0, 2, 9)));
        // An IPv4-compatible address is not mapped, so normalize leaves it 16 bytes and the length
        // check rejects it.
        assertFalse(range.contains(address("::c000:201")));
        // A zero prefix runs no bit comparisons, so any IPv4 address matches.
        assertTrue(CidrRange.parse("0.0.0.0/0").contains(address("198.51.100.1")));
    }

    @Test
    void ipv6RangesMatchTheirPrefixBitsOnly() throws UnknownHostException {
        // /33 checks the first four bytes in full and then the top bit of the fifth: 0xff has it
        // set, 0x7f does not.
        CidrRange range = CidrRange.parse("2001:db8:8000::/33");
        assertTrue(range.contains(address("2001:db8:ffff::1")));
        assertFalse(range.contains(address("2001:db8:7fff::1")));
        // These four bytes equal the range's first 32 bits, yet being IPv4 they fail the length
        // check.
        assertFalse(range.contains(address("32.1.13.184")));
    }

    @Test
    void mappedAddressesNormalizeToIpv4() throws UnknownHostException {
        InetAddress normalized = IpAddressCodec.normalize(mapped(203, 0, 113, 7));
        assertInstanceOf(Inet4Address.class, normalized);
        assertEquals(address("203.0.113.7"), normalized);
        InetAddress compatible = address("::cb00:7107");
        // Bytes ten and eleven are zero, not 0xff, so the address is returned as the same object.
        assertSame(compatible, IpAddressCodec.normalize(compatible));
    }

    @Test
    void onlyPublicAddressesArePublic() throws UnknownHostException {
        for (String local : new String[] {"0.0.0.0", "127.0.0.1", "169.254.1.1", "10.1.2.3", "172.16.0.1",
                "172.31.255.255", "192.168.1.1", "100.64.0.1", "100.127.255.255", "224.0.0.1",
                "::", "::1", "fe80::1", "fc00::1", "fdff::1", "fec0::1", "ff02::1"}) {
            assertFalse(IpAddressCodec.isPublic(address(local)), local);
        }
        // Each sits just outside a private range: 172.32 is past 172.16/12, 100.63 and 100.128 lie
        // either side of 100.64/10, and fe00:: is outside fe80::/10, fec0::/10 and fc00::/7.
        for (String remote : new String[] {"8.8.8.8", "172.32.0.1", "100.63.255.255", "100.128.0.1",
                "2606:4700::1", "fe00::1"}) {
            assertTrue(IpAddressCodec.isPublic(address(remote)), remote);
        }
    }
}
