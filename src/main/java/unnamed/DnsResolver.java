/*
 * Forwards one DNS query at a time to an upstream server and waits for the matching answer. Each
 * call opens, uses and closes its own socket, so calls on several threads share no socket. close
 * only sets closed, which callers such as DnsSession.probe read in order to stop early.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/** Sends each query to an upstream server over its own UDP socket. */
public final class DnsResolver {
    public final ProtectCallback protector;
    public volatile boolean closed;

    public DnsResolver(ProtectCallback protector) {
        this.protector = protector;
    }

    // Returns the first answer with the query's id, or null on timeout or error.
    public DnsResponse resolve(InetAddress server, byte[] query, int id) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Protected, so the query leaves through the real network and not the tunnel.
            protector.protect(socket);
            // Connected: only the server's answers arrive, and a closed port fails at once.
            socket.connect(server, 53);
            // 2 s, so that a retry on the other server still fits a client's usual 5 s timeout.
            socket.setSoTimeout(2000);
            long start = System.nanoTime();
            socket.send(new DatagramPacket(query, query.length));
            byte[] buffer = new byte[4096];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            do {
                socket.receive(answer);
            } while (answer.getLength() < 2 || ByteUtils.getShort(buffer, 0) != id);
            // Latency is counted in whole milliseconds from just before the send to the matching
            // answer; for example, 12,400,000 ns gives 12.
            return new DnsResponse(Arrays.copyOf(buffer, answer.getLength()), (System.nanoTime() - start) / 1000000L);
        } catch (IOException e) {
            return null;
        } finally {
            if (socket != null) socket.close();
        }
    }

    public void close() {
        closed = true;
    }
}
