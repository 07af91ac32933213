package net.melsanex.packetward.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class IpAddressCodec {

    private IpAddressCodec() {
    }

    /**
     * An IPv4-mapped IPv6 address (::ffff:a.b.c.d) becomes its Inet4Address, so that one client
     * is hashed and matched the same way over either family. Any other address is returned as is.
     */
    public static InetAddress normalize(InetAddress address) {
        if (!(address instanceof Inet6Address)) {
            return address;
        }
        byte[] bytes = address.getAddress();
        for (int index = 0; index < 12; index++) {
            if (bytes[index] != (index < 10 ? 0 : (byte) 0xff)) {
                return address;
            }
        }
        try {
            return InetAddress.getByAddress(Arrays.copyOfRange(bytes, 12, 16));
        } catch (UnknownHostException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * False for unspecified, loopback, link-local, private (10/8, 172.16/12, 192.168/16,
     * 100.64/10, fc00::/7, fec0::/10) and multicast addresses.
     */
    public static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = address.getAddress();
        if (bytes.length == 4) {
            return !(bytes[0] == 100 && (bytes[1] & 0xc0) == 64);
        }
        return (bytes[0] & 0xfe) != 0xfc;
    }
}
