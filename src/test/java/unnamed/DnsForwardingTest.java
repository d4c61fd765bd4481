package unnamed;

import static java.util.Arrays.*;
import static org.junit.Assert.*;
import static unnamed.ByteUtils.*;

import android.content.Intent;
import java.net.*;
import java.nio.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import tech.selbedor.nx_tunnel.NxDnsVpnService;

@RunWith(RobolectricTestRunner.class)
public class DnsForwardingTest {
    /**
     * The client and the DNS server addresses inside the tunnel.
     */
    static final byte[] CLIENT4 = {10, 111, 0, 1}, DNS4 = {10, 111, 0, 53};
    Process dnsmasq;
    NxDnsVpnService service;

    @After
    public void stop() throws Exception {
        try {
            if (service != null) service.stopTunnel(StopReason.USER_ACTION);
        } finally {
            if (dnsmasq != null) Dnsmasq.stop(dnsmasq);
        }
    }

    // Starts the service as the plugin does; nothing listens on 127.0.0.2.
    DnsSession start(String... servers) throws Exception {
        dnsmasq = Dnsmasq.start("/example.test/192.0.2.10");
        ShadowVpnService.setPrepareResult(null);
        // Token 7 must match the START_TOKEN extra below, since the service reads its config from
        // this entry.
        TunnelHub.pendingStarts.put(7, new PendingStart(new TunnelConfig(InetAddress.getByName(servers[0]),
                servers.length > 1 ? InetAddress.getByName(servers[1]) : null, 60000, System.currentTimeMillis() + 3600000,
                "example.test", false, NxDnsVpnService.DEFAULT_SETTINGS)));
        service = Robolectric.buildService(NxDnsVpnService.class, new Intent("tech.selbedor.nx_tunnel.action.START")
                .putExtra("tech.selbedor.nx_tunnel.extra.START_TOKEN", 7)).create().startCommand(0, 1).get();
        // A 5-second timeout makes a missing reply fail the test instead of hanging it.
        ShadowVpnBuilder.peer.setSoTimeout(5000);
        return service.tunnel.pinger;
    }

    // 40000 to port 53: an odd-length A query (for checksum padding) or 1 byte; IPv4 with options.
    static byte[] packet(byte[] source, byte[] destination, int id, boolean shortPayload) {
        boolean v4 = source.length == 4;
        // IPv4 uses 24 bytes, a 20-byte header plus 4 option bytes, signalled by the header length
        // 6 in 0x46; IPv6 uses its fixed 40 bytes.
        int header = v4 ? 24 : 40;
        byte[] dns = shortPayload ? new byte[1] : "id\1\0\0\1\0\0\0\0\0\0\2ns\7example\4test\0\0\1\0\1".getBytes();
        // Byte 9 of IPv4 or byte 6 of IPv6 holds the protocol, set to 17 for UDP.
        var packet = ByteBuffer.allocate(header + 8 + dns.length).put(0, (byte) (v4 ? 0x46 : 0x60)).put(v4 ? 9 : 6, (byte) 17);
        // The addresses start at 12 for IPv4 and 8 for IPv6. The first UDP int packs source port
        // 40000 and destination port 53, and the UDP length and checksum are left zero.
        packet.position(v4 ? 12 : 8).put(source).put(destination).position(header).putInt(40000 << 16 | 53).putInt(0).put(dns);
        // The DNS id overwrites the first two bytes of the query, 8 bytes into the UDP header.
        return shortPayload ? packet.array() : packet.putShort(header + 8, (short) id).array();
    }

    static void send(byte[] packet) throws Exception {
        ShadowVpnBuilder.peer.send(new DatagramPacket(packet, packet.length));
    }

    static byte[] receive() throws Exception {
        var reply = new DatagramPacket(new byte[2000], 2000);
        ShadowVpnBuilder.peer.receive(reply);
        return copyOf(reply.getData(), reply.getLength());
    }

    // Swapped addresses and ports, valid checksums, 192.0.2.10 at the end.
    static void ask(byte[] source, byte[] destination, int id) throws Exception {
        send(packet(source, destination, id, false));
        var reply = receive();
        // The reply has no IP options. For IPv4, at is 12 and header is 12 + 8 = 20; for IPv6, at
        // is 8 and header is 8 + 32 = 40. Everything after header is UDP.
        int size = source.length, at = size == 4 ? 12 : 8, header = at + 2 * size, udpLength = reply.length - header;
        // A valid IPv4 header sums, with its checksum, to a multiple of 0xFFFF.
        if (size == 4) assertEquals(0, sum16(reply, 0, 20) % 0xFFFF);
        // The UDP checksum covers a pseudo-header made of both addresses, protocol 17 and the UDP
        // length, plus the whole UDP segment.
        assertEquals(0, (sum16(reply, at, 2 * size) + 17 + udpLength + sum16(reply, header, udpLength)) % 0xFFFF);
        // The expected ends are the addresses swapped and the ports swapped to 53 and then 40000.
        var ends = ByteBuffer.allocate(2 * size + 4).put(destination).put(source).putInt(53 << 16 | 40000);
        assertArrayEquals(ends.array(), copyOfRange(reply, at, header + 4));
        assertEquals((short) id, ByteBuffer.wrap(reply).getShort(header + 8));
        assertEquals(0xC000020A, ByteBuffer.wrap(reply).getInt(reply.length - 4));
    }

    @Test
    public void answersIpv4AndIpv6QueriesButNotShortPayloadsOrOtherPorts() throws Exception {
        var dns = start("127.0.0.1");
        send(packet(CLIENT4, DNS4, 0, true));
        var otherPort = packet(CLIENT4, DNS4, 0x5555, false);
        // Byte 27 is the low byte of the IPv4 destination port (24 + 3), so the port becomes 54.
        otherPort[27]++;
        send(otherPort);
        ask(CLIENT4, DNS4, 0x1234);
        ask(InetAddress.getByName("fd6e:7870::1").getAddress(), InetAddress.getByName("fd6e:7870::53").getAddress(), 0x4321);
        // Only the two asked queries are counted, not the short payload or the other-port packet.
        assertEquals(2, dns.stats.totalQueries);
        assertEquals(2, dns.snapshot().sampleCount);
    }

    @Test
    public void alternateAddressGoesToTheSecondary() throws Exception {
        try (var primary = new DatagramSocket(new InetSocketAddress("127.0.0.3", 53))) {
            start("127.0.0.3", "127.0.0.1"); // the primary never answers
            ask(CLIENT4, new byte[]{10, 111, 0, 54}, 0x0102);
            primary.setSoTimeout(1);
            // The primary socket received nothing at all.
            assertThrows(SocketTimeoutException.class, () -> primary.receive(new DatagramPacket(new byte[1], 1)));
        }
    }

    @Test
    public void deadPrimaryFallsBackToTheSecondary() throws Exception {
        var dns = start("127.0.0.2", "127.0.0.1");
        ask(CLIENT4, DNS4, 0x2222);
        // The probe succeeds through the secondary, and the query plus the probe give 2 samples.
        assertTrue(dns.probe());
        assertEquals(2, dns.snapshot().sampleCount);
    }

    @Test
    public void noAnswerCountsFailuresAndTellsTheListener() throws Exception {
        var dns = start("127.0.0.2");
        send(packet(CLIENT4, DNS4, 0x3333, false));
        // Waits up to about 5 seconds for the unanswered query to be counted.
        for (int i = 0; i < 500 && dns.stats.totalQueries == 0; i++) Thread.sleep(10);
        // || runs the second probe only if the first fails; both fail here, so with the query
        // there are 3 consecutive failures.
        assertFalse(dns.probe() || dns.probe());
        assertEquals(3, dns.stats.consecutiveFailures);
        assertEquals(0, dns.snapshot().sampleCount);
        // The warning reaches the service's stats through the main looper.
        ShadowLooper.idleMainLooper();
        assertTrue(service.tunnelStats.warning);
    }
}
