package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVpnService;
import tech.selbedor.nx_tunnel.NxDnsVpnService;

@RunWith(RobolectricTestRunner.class)
public class DnsForwardingTest {
    static final byte[] CLIENT4 = {10, 111, 0, 1}, DNS4 = {10, 111, 0, 53}, ALT4 = {10, 111, 0, 54};
    Process dnsmasq;
    NxDnsVpnService service;

    @Before
    public void startDnsmasq() throws Exception {
        dnsmasq = Dnsmasq.start("/example.test/192.0.2.10");
    }

    @After
    public void stop() throws Exception {
        try {
            if (service != null) service.stopTunnel(StopReason.USER_ACTION);
        } finally {
            Dnsmasq.stop(dnsmasq);
        }
    }

    // Starts the service as the plugin does; 127.0.0.2 has nothing listening on port 53.
    DnsSession start(String primary, String secondary) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        TunnelConfig config = new TunnelConfig(InetAddress.getByName(primary), secondary == null ? null : InetAddress.getByName(secondary),
                60000, System.currentTimeMillis() + 3600000, "example.test", false, NxDnsVpnService.DEFAULT_SETTINGS);
        TunnelHub.pendingStarts.put(7, new PendingStart(config));
        Intent intent = new Intent("tech.selbedor.nx_tunnel.action.START").putExtra("tech.selbedor.nx_tunnel.extra.START_TOKEN", 7);
        service = Robolectric.buildService(NxDnsVpnService.class, intent).create().startCommand(0, 1).get();
        ShadowVpnBuilder.peer.setSoTimeout(5000);
        return service.tunnel.pinger;
    }

    // An A query for ns.example.test (odd length, for the checksums' padding) with the given id, in
    // a UDP packet from port 40000 to port 53; IPv4's header carries 4 bytes of options.
    static byte[] packet(byte[] source, byte[] destination, int id, boolean shortPayload) {
        byte[] dns = {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
                2, 'n', 's', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1};
        if (shortPayload) dns = new byte[1];
        boolean v4 = source.length == 4;
        int header = v4 ? 24 : 40;
        byte[] packet = new byte[header + 8 + dns.length];
        packet[0] = (byte) (v4 ? 0x46 : 0x60);
        packet[v4 ? 9 : 6] = 17;
        System.arraycopy(source, 0, packet, v4 ? 12 : 8, source.length);
        System.arraycopy(destination, 0, packet, v4 ? 16 : 24, source.length);
        ByteUtils.putShort(packet, header, 40000);
        ByteUtils.putShort(packet, header + 2, 53);
        System.arraycopy(dns, 0, packet, header + 8, dns.length);
        return packet;
    }

    static void send(byte[] packet) throws Exception {
        ShadowVpnBuilder.peer.send(new DatagramPacket(packet, packet.length));
    }

    static byte[] receive() throws Exception {
        DatagramPacket reply = new DatagramPacket(new byte[2000], 2000);
        ShadowVpnBuilder.peer.receive(reply);
        return Arrays.copyOf(reply.getData(), reply.getLength());
    }

    static long fold(long sum) {
        while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return sum;
    }

    // The reply to packet(source, destination, id): swapped, both checksums valid, ending in 192.0.2.10.
    static void assertAnswer(byte[] reply, byte[] source, byte[] destination, int id) {
        boolean v4 = source.length == 4;
        int header = v4 ? 20 : 40, at = v4 ? 12 : 8, udpLength = reply.length - header;
        if (v4) assertEquals(0xFFFF, fold(ByteUtils.sum16(reply, 0, 20)));
        assertArrayEquals(destination, Arrays.copyOfRange(reply, at, at + source.length));
        assertArrayEquals(source, Arrays.copyOfRange(reply, at + source.length, at + 2 * source.length));
        assertEquals(53, SessionRunner.word(reply, header));
        assertEquals(40000, SessionRunner.word(reply, header + 2));
        assertEquals(0xFFFF, fold(ByteUtils.sum16(reply, at, 2 * source.length) + 17 + udpLength + ByteUtils.sum16(reply, header, udpLength)));
        assertEquals(id, SessionRunner.word(reply, header + 8));
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 10}, Arrays.copyOfRange(reply, reply.length - 4, reply.length));
    }

    @Test
    public void answersIpv4AndIpv6QueriesThroughTheTunnel() throws Exception {
        DnsSession dns = start("127.0.0.1", null);
        send(packet(CLIENT4, DNS4, 0x1234, false));
        assertAnswer(receive(), CLIENT4, DNS4, 0x1234);
        byte[] client6 = InetAddress.getByName("fd6e:7870::1").getAddress(), dns6 = InetAddress.getByName("fd6e:7870::53").getAddress();
        send(packet(client6, dns6, 0x4321, false));
        assertAnswer(receive(), client6, dns6, 0x4321);
        assertEquals(2, dns.snapshot().sampleCount);
    }

    @Test
    public void alternateAddressGoesToTheSecondary() throws Exception {
        try (DatagramSocket secondary = new DatagramSocket(new InetSocketAddress("127.0.0.3", 53))) {
            secondary.setSoTimeout(5000);
            start("127.0.0.1", "127.0.0.3");
            send(packet(CLIENT4, ALT4, 0x0102, false));
            DatagramPacket asked = new DatagramPacket(new byte[512], 512);
            secondary.receive(asked);
            // The secondary answers with the query itself plus 192.0.2.10, after an answer to another id.
            byte[] answer = Arrays.copyOf(asked.getData(), asked.getLength() + 4);
            answer[answer.length - 4] = (byte) 192;
            answer[answer.length - 2] = 2;
            answer[answer.length - 1] = 10;
            answer[1]++;
            secondary.send(new DatagramPacket(answer, answer.length, asked.getSocketAddress()));
            answer[1]--;
            secondary.send(new DatagramPacket(answer, answer.length, asked.getSocketAddress()));
            assertAnswer(receive(), CLIENT4, ALT4, 0x0102);
        }
    }

    @Test
    public void deadPrimaryFallsBackToTheSecondary() throws Exception {
        DnsSession dns = start("127.0.0.2", "127.0.0.1");
        send(packet(CLIENT4, DNS4, 0x2222, false));
        assertAnswer(receive(), CLIENT4, DNS4, 0x2222);
        assertTrue(dns.probe());
        assertEquals(2, dns.snapshot().sampleCount);
    }

    @Test
    public void noAnswerCountsFailuresAndTellsTheListener() throws Exception {
        DnsSession dns = start("127.0.0.2", null);
        send(packet(CLIENT4, DNS4, 0x3333, false));
        long deadline = System.currentTimeMillis() + 5000;
        while (dns.stats.totalQueries == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, dns.probe());
        assertEquals(false, dns.probe());
        assertEquals(3, dns.stats.consecutiveFailures);
        assertEquals(0, dns.snapshot().sampleCount);
        // Told of the third failure in a row, the listener marks the upstream down.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.tunnelStats.warning);
    }

    @Test
    public void shortPayloadAndOtherPortsGetNoReply() throws Exception {
        DnsSession dns = start("127.0.0.1", null);
        send(packet(CLIENT4, DNS4, 0, true));
        byte[] otherPort = packet(CLIENT4, DNS4, 0x5555, false);
        ByteUtils.putShort(otherPort, 26, 5353);
        send(otherPort);
        send(packet(CLIENT4, DNS4, 0x4444, false));
        assertAnswer(receive(), CLIENT4, DNS4, 0x4444);
        assertEquals(1, dns.stats.totalQueries);
    }
}
