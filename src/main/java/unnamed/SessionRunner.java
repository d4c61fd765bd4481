/*
 * The TUN reader loop reads one packet at a time and keeps only UDP datagrams to port 53 over IPv4
 * or IPv6. It turns each into a UdpQuery with addresses, source port and payload, then launches a
 * ReplyPacketSender on the session's scope, so a slow upstream never holds up the next read. It
 * ends when the resolver closes or a read throws.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/** Reads the TUN, one IP packet a read, and launches a ReplyPacketSender for each DNS query. */
public final class SessionRunner extends SuspendBody implements BinaryFunction {
    public final TunnelSession session;

    public SessionRunner(TunnelSession session, ContinuationRef completion) {
        super(2, completion);
        this.session = session;
    }

    @Override
    public Object invoke(Object receiver, Object completion) {
        ((SessionRunner) create((ContinuationRef) completion, receiver)).invokeSuspend(UnitValue.INSTANCE);
        return UnitValue.INSTANCE;
    }

    @Override
    public ContinuationRef create(ContinuationRef completion, Object value) {
        return new SessionRunner(session, completion);
    }

    @Override
    public Object invokeSuspend(Object outcome) {
        Helpers.throwOnFailure(outcome);
        DnsSession dns = session.pinger;
        // 65536 bytes holds any packet whose length fits a 16-bit field; the buffer is reused, and
        // copyOfRange below gives each query its own bytes.
        byte[] packet = new byte[65536];
        try {
            FileInputStream in = new FileInputStream(session.descriptor.getFileDescriptor());
            // Checked before each read: once closed, the descriptor's number may belong to another file.
            while (!dns.resolver.closed) {
                int length = in.read(packet);
                int version = (packet[0] >> 4) & 15;
                boolean v4 = version == 4;
                // UDP follows the IPv4 header (its length in 32-bit words in the low nibble) or
                // IPv6's fixed 40-byte header; anything but UDP to port 53 is dropped.
                int header = v4 ? (packet[0] & 15) * 4 : 40;
                // Example: a first byte 0x45 gives version 4 and header 5 × 4 = 20, so the
                // protocol is read at byte 9, the destination port at 22 and the payload from 28.
                if (!v4 && version != 6 || packet[v4 ? 9 : 6] != 17 || length < header + 8 || ByteUtils.getShort(packet, header + 2) != 53) continue;
                // Addresses start at byte 12 for IPv4 and at byte 8 for IPv6, source first and
                // then destination, 4 or 16 bytes each.
                int size = v4 ? 4 : 16, at = v4 ? 12 : 8;
                InetAddress source = InetAddress.getByAddress(Arrays.copyOfRange(packet, at, at + size));
                InetAddress destination = InetAddress.getByAddress(Arrays.copyOfRange(packet, at + size, at + 2 * size));
                UdpQuery query = new UdpQuery(version, source, destination, ByteUtils.getShort(packet, header), 53, Arrays.copyOfRange(packet, header + 8, length));
                CoroutineUtils.launch(session.scope, null, new ReplyPacketSender(dns, query, null), 3);
            }
        } catch (IOException e) {
            // A closed descriptor fails the read, which ends the reader.
        }
        return UnitValue.INSTANCE;
    }
}
