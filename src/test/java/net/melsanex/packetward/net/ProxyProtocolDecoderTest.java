package net.melsanex.packetward.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProxyProtocolDecoderTest {

    private static final byte[] V2_SIGNATURE = {0x0d, 0x0a, 0x0d, 0x0a, 0x00, 0x0d, 0x0a, 0x51, 0x55, 0x49, 0x54, 0x0a};

    private InetAddress source;
    private String remaining;
    private final EmbeddedChannel channel = new EmbeddedChannel(new ProxyProtocolDecoder((sourceAddress, remainingBytes) -> {
        source = sourceAddress;
        remaining = remainingBytes == null ? null : remainingBytes.toString(StandardCharsets.US_ASCII);
        if (remainingBytes != null) {
            remainingBytes.release();
        }
    }));

    private void write(String text) {
        channel.writeInbound(Unpooled.copiedBuffer(text, StandardCharsets.ISO_8859_1));
    }

    private static String v2(int command, int family, int addressLength, byte[] addresses) {
        ByteBuf header = Unpooled.buffer().writeBytes(V2_SIGNATURE).writeByte(command).writeByte(family)
                .writeShort(addressLength).writeBytes(addresses);
        return header.toString(StandardCharsets.ISO_8859_1);
    }

    private void assertRejected(String text) {
        write(text);
        assertFalse(channel.isOpen(), text);
        assertNull(source);
    }

    @Test
    void v1IsAcceptedAcrossReadsAndTheRestReplayed() throws Exception {
        write("PROXY TCP4 198.51");
        assertNull(source);
        write(".100.7 10.0.0.1 51000 25565\r\nhello");
        assertEquals(InetAddress.getByName("198.51.100.7"), source);
        assertEquals("hello", remaining);
        assertNull(channel.pipeline().get(ProxyProtocolDecoder.class));
        assertTrue(channel.isOpen());
    }

    @Test
    void v2IsAcceptedForIpv4AndIpv6() throws Exception {
        byte[] ipv4 = {(byte) 198, 51, 100, 7, 10, 0, 0, 1, (byte) 0xc7, 0x38, 0x63, (byte) 0xdd};
        write(v2(0x21, 0x11, 12, ipv4) + "after");
        assertEquals(InetAddress.getByName("198.51.100.7"), source);
        assertEquals("after", remaining);

        ProxyProtocolDecoderTest ipv6Test = new ProxyProtocolDecoderTest();
        byte[] ipv6 = new byte[36];
        System.arraycopy(InetAddress.getByName("2001:db8::7").getAddress(), 0, ipv6, 0, 16);
        ipv6Test.write(v2(0x21, 0x21, 36, ipv6));
        assertEquals(InetAddress.getByName("2001:db8::7"), ipv6Test.source);
        assertNull(ipv6Test.remaining);
    }

    @Test
    void familyMismatchIsRejected() {
        assertRejected("PROXY TCP6 198.51.100.7 10.0.0.1 51000 25565\r\n");
    }

    @Test
    void v1SourceNameIsNotLookedUp() {
        // The test JVM's hosts file maps this name, so a lookup would accept it.
        assertRejected("PROXY TCP4 bad.cafe 10.0.0.1 51000 25565\r\n");
    }

    @Test
    void portOutOfRangeIsRejected() {
        assertRejected("PROXY TCP4 198.51.100.7 10.0.0.1 65536 25565\r\n");
    }

    @Test
    void lineWithoutCrlfIsRejected() {
        assertRejected("PROXY TCP4 198.51.100.7 10.0.0.1 51000 25565\n");
    }

    @Test
    void overLongV1LineIsRejected() {
        assertRejected("PROXY TCP4 " + "1".repeat(97));
    }

    @Test
    void v2LocalCommandIsRejected() {
        assertRejected(v2(0x20, 0x11, 12, new byte[12]));
    }

    @Test
    void v2UnknownFamilyIsRejected() {
        assertRejected(v2(0x21, 0x31, 216, new byte[216]));
    }

    @Test
    void anythingElseIsRejected() {
        assertRejected("\u0010\u0000");
    }

    @Test
    void noHeaderWithinTwoSecondsIsClosed() {
        channel.freezeTime();
        write("PROXY ");
        channel.advanceTimeBy(1500, TimeUnit.MILLISECONDS);
        channel.runScheduledPendingTasks();
        assertTrue(channel.isOpen());
        channel.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        channel.runScheduledPendingTasks();
        assertFalse(channel.isOpen());
    }
}
