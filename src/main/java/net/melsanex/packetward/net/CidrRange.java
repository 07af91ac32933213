package net.melsanex.packetward.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 or IPv6 range written as address/prefix.
 */
public final class CidrRange {

    private final byte[] network;
    private final int prefixLength;

    private CidrRange(byte[] network, int prefixLength) {
        this.network = network;
        this.prefixLength = prefixLength;
    }

    /**
     * Returns null for anything that is not an address literal with an in-range prefix. No name
     * is ever looked up: IPv4 is parsed here, and a text with a colon is only ever read by
     * InetAddress as an IPv6 literal.
     */
    public static CidrRange parse(String value) {
        int slash = value == null ? -1 : value.indexOf('/');
        if (slash < 0) {
            return null;
        }
        try {
            String address = value.substring(0, slash).trim();
            byte[] network = address.indexOf(':') >= 0 ? InetAddress.getByName(address).getAddress() : ipv4(address);
            int prefixLength = Integer.parseInt(value.substring(slash + 1).trim());
            if (network == null || prefixLength < 0 || prefixLength > network.length * 8) {
                return null;
            }
            return new CidrRange(network, prefixLength);
        } catch (UnknownHostException | NumberFormatException invalid) {
            return null;
        }
    }

    private static byte[] ipv4(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int index = 0; index < 4; index++) {
            if (!parts[index].matches("[0-9]{1,3}") || Integer.parseInt(parts[index]) > 255) {
                return null;
            }
            bytes[index] = (byte) Integer.parseInt(parts[index]);
        }
        return bytes;
    }

    /**
     * True when the normalized address has the range's family and its first prefixLength bits
     * match.
     */
    public boolean contains(InetAddress address) {
        byte[] bytes = IpAddressCodec.normalize(address).getAddress();
        if (bytes.length != network.length) {
            return false;
        }
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >>> (bit % 8);
            if ((bytes[bit / 8] & mask) != (network[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}
