/*
 * The first bytes decide which parser runs, and each parser waits for more input until its header
 * is complete, closing the connection on malformed or oversized input or after a two-second
 * timeout. Reads are requested by hand because auto-read is off. On success the source address and
 * a retained slice of any following bytes go to the Listener after the handler has left the
 * pipeline; the complete flag allows at most one outcome, accept or close.
 */
package net.melsanex.packetward.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.NetUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Parses HAProxy PROXY protocol versions 1 and 2 before Minecraft receives a
 * byte. v1 and v2 are non-overlapping prefixes: "PROXY " versus the fixed
 * binary signature. The decoder removes itself from the pipeline once a
 * header has been accepted.
 */
final class ProxyProtocolDecoder extends ByteToMessageDecoder {

    /**
     * Called with the header's source address and the bytes after the header, or null if none; the
     * receiver takes ownership of that buffer.
     */
    interface Listener {
        void accepted(InetAddress sourceAddress, ByteBuf remainingBytes);
    }

    private static final byte[] V1_PREFIX = "PROXY ".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] V2_SIGNATURE = new byte[] {
            0x0d, 0x0a, 0x0d, 0x0a, 0x00, 0x0d, 0x0a, 0x51, 0x55, 0x49, 0x54, 0x0a
    };
    private static final int MAX_V1_BYTES = 108;
    private static final int MAX_V2_BYTES = 4096;
    private static final int HEADER_TIMEOUT_SECONDS = 2;

    private final Listener listener;
    private ScheduledFuture<?> timeout;
    /**
     * Set on accept, failure or channel close; once true, decode and fail do nothing and no more
     * reads are requested.
     */
    private boolean complete;

    ProxyProtocolDecoder(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        // Runs on the channel's executor, the same thread as decode, so the timeout and the
        // parsers never run concurrently.
        timeout = context.executor().schedule(new Runnable() {
            @Override
            public void run() {
                fail(context);
            }
        }, HEADER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf input, List<Object> output) {
        if (complete || !input.isReadable()) {
            return;
        }
        int start = input.readerIndex();
        // prefixMatches compares only the bytes present, so a partial prefix such as PRO still
        // counts as a possible v1 header.
        boolean possibleV1 = prefixMatches(input, start, V1_PREFIX);
        boolean possibleV2 = prefixMatches(input, start, V2_SIGNATURE);
        if (!possibleV1 && !possibleV2) {
            fail(context);
            return;
        }

        if (possibleV1 && input.getUnsignedByte(start) == 'P') {
            decodeV1(context, input, start);
            return;
        }

        if (possibleV2 && input.getUnsignedByte(start) == '\r') {
            decodeV2(context, input, start);
            return;
        }
    }

    private void decodeV1(ChannelHandlerContext context, ByteBuf input, int start) {
        int maxLength = Math.min(input.writerIndex(), start + MAX_V1_BYTES);
        int newline = input.indexOf(start, maxLength, (byte) '\n');
        if (newline < 0) {
            // With no newline yet, fewer than 108 readable bytes means wait for more; 108 or more
            // means the line is too long.
            if (input.readableBytes() >= MAX_V1_BYTES) {
                fail(context);
            }
            return;
        }
        // The line must end in CRLF, and the header string drops both characters: a newline at
        // start+47 gives a 46-character header.
        if (newline == start || input.getByte(newline - 1) != '\r') {
            fail(context);
            return;
        }
        String header = input.toString(start, newline - start - 1, StandardCharsets.US_ASCII);
        // A TCP header has six space-separated fields: PROXY, family, source address, destination
        // address, source port and destination port; any other shape fails.
        String[] parts = header.split(" ");
        if (parts.length != 6 || !"PROXY".equals(parts[0])) {
            fail(context);
            return;
        }

        try {
            InetAddress source = numericAddress(parts[2]);
            boolean matchingFamily = ("TCP4".equals(parts[1]) && source instanceof Inet4Address)
                    || ("TCP6".equals(parts[1]) && source instanceof Inet6Address);
            int sourcePort = Integer.parseInt(parts[4]);
            int destinationPort = Integer.parseInt(parts[5]);
            // The family token must match the parsed source, TCP4 for IPv4 and TCP6 for IPv6, and
            // both ports must fit 0 to 65535; a non-numeric port throws and fails below.
            if (!matchingFamily || sourcePort < 0 || sourcePort > 65535
                    || destinationPort < 0 || destinationPort > 65535) {
                fail(context);
                return;
            }
            // Consumes the header line including its newline, so only the bytes after it stay
            // readable.
            input.readerIndex(newline + 1);
            finish(context, input, source);
        } catch (Exception ignored) {
            fail(context);
        }
    }

    private void decodeV2(ChannelHandlerContext context, ByteBuf input, int start) {
        // 16 bytes are the fixed part: the 12-byte signature, the version/command byte, the
        // family/protocol byte and a two-byte address length.
        if (input.readableBytes() < 16) {
            return;
        }

        int versionAndCommand = input.getUnsignedByte(start + 12);
        int familyAndProtocol = input.getUnsignedByte(start + 13);
        int addressLength = input.getUnsignedShort(start + 14);
        // For example, addressLength 12 gives a 28-byte header; anything over 4096 bytes is
        // rejected before waiting for it to arrive.
        int totalHeaderLength = 16 + addressLength;
        if (versionAndCommand != 0x21 || totalHeaderLength > MAX_V2_BYTES) {
            fail(context);
            return;
        }
        if (input.readableBytes() < totalHeaderLength) {
            return;
        }

        final int sourceLength;
        final int requiredAddressLength;
        if (familyAndProtocol == 0x11) {
            sourceLength = 4;
            requiredAddressLength = 12;
        } else if (familyAndProtocol == 0x21) {
            sourceLength = 16;
            requiredAddressLength = 36;
        } else {
            // Only TCP over IPv4 or IPv6 is accepted.
            fail(context);
            return;
        }

        // The block must hold two addresses and two 2-byte ports, 12 bytes for IPv4 and 36 for
        // IPv6; only the source address, right after the fixed 16 bytes, is read.
        if (addressLength < requiredAddressLength) {
            fail(context);
            return;
        }

        try {
            byte[] sourceAddress = new byte[sourceLength];
            input.getBytes(start + 16, sourceAddress);
            InetAddress source = InetAddress.getByAddress(sourceAddress);
            // Skipping the whole header, including any bytes beyond the addresses, leaves only
            // payload readable.
            input.readerIndex(start + totalHeaderLength);
            finish(context, input, source);
        } catch (Exception ignored) {
            fail(context);
        }
    }

    private void finish(ChannelHandlerContext context,
                        ByteBuf input,
                        InetAddress source) {
        complete = true;
        cancelTimeout();
        // A retained slice keeps the payload alive after the decoder's own buffer is released on
        // removal; it is null when nothing follows the header.
        ByteBuf remaining = input.isReadable() ? input.readRetainedSlice(input.readableBytes()) : null;
        context.pipeline().remove(this);
        listener.accepted(source, remaining);
    }

    private static boolean prefixMatches(ByteBuf input, int start, byte[] expected) {
        // On a partial buffer only the available bytes are compared, so a shorter match counts as
        // possible, and with none readable the result is true.
        int comparable = Math.min(input.readableBytes(), expected.length);
        for (int index = 0; index < comparable; index++) {
            if (input.getByte(start + index) != expected[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only characters found in numeric IPv4 and IPv6 literals are allowed, and only a literal is
     * parsed, so no name is ever looked up.
     */
    private static InetAddress numericAddress(String value) throws Exception {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing address");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character != ':' && character != '.' && character != '%'
                    && (character < '0' || character > '9')
                    && (character < 'a' || character > 'f')
                    && (character < 'A' || character > 'F')) {
                throw new IllegalArgumentException("Address is not numeric");
            }
        }
        // Any invalid literal surfaces as an exception here, which decodeV1 turns into a failure.
        return IpAddressCodec.normalize(InetAddress.getByAddress(NetUtil.createByteArrayFromIpAddressString(value)));
    }

    private void fail(ChannelHandlerContext context) {
        if (complete) {
            return;
        }
        complete = true;
        cancelTimeout();
        context.close();
    }

    private void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel(false);
            timeout = null;
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext context) throws Exception {
        if (!complete) {
            // Auto-read is off, so more data is requested until the header is complete.
            context.read();
        }
        super.channelReadComplete(context);
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) throws Exception {
        // A closed channel stops the parsers and the timeout without calling the listener.
        complete = true;
        cancelTimeout();
        super.channelInactive(context);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        fail(context);
    }
}
