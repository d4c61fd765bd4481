package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/** Test helper: the upstream DNS server, dnsmasq on 127.0.0.1:53 (needs root). */
public final class Dnsmasq {
    // Each argument is a dnsmasq address rule, e.g. "/example.test/192.0.2.10". Returns once it answers.
    public static Process start(String... addresses) throws Exception {
        // Fails (BindException) if a leftover server holds the port: it would answer in its place.
        new DatagramSocket(new InetSocketAddress("127.0.0.1", 53)).close();
        ArrayList<String> command = new ArrayList<>();
        for (String option : new String[]{"/usr/sbin/dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts",
                "--conf-file=/dev/null", "--pid-file=", "--port=53", "--listen-address=127.0.0.1", "--bind-interfaces"}) {
            command.add(option);
        }
        for (String address : addresses) command.add("--address=" + address);
        Process process = new ProcessBuilder(command).inheritIO().start();
        // A query for "x": any answer means it listens.
        byte[] query = {0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'x', 0, 0, 1, 0, 1};
        long deadline = System.currentTimeMillis() + 10000;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(100);
            while (process.isAlive() && System.currentTimeMillis() < deadline) {
                socket.send(new DatagramPacket(query, query.length, InetAddress.getLoopbackAddress(), 53));
                try {
                    socket.receive(new DatagramPacket(new byte[512], 512));
                    return process;
                } catch (SocketTimeoutException notYet) {
                }
            }
        }
        stop(process);
        throw new IllegalStateException("dnsmasq did not start");
    }

    // Call it in a finally: a dnsmasq left running blocks every later start.
    public static void stop(Process process) throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
