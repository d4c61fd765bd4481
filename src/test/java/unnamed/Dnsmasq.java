/*
 * Starts dnsmasq as a child process that serves only the given --address rules. It then polls with
 * a tiny query until dnsmasq answers, and stops the process and throws if it never does.
 */
package unnamed;

import java.net.*;

/** dnsmasq on 127.0.0.1:53 (needs root), given rules like "/example.test/192.0.2.10". */
public final class Dnsmasq {
    public static Process start(String... addresses) throws Exception {
        var server = new InetSocketAddress("127.0.0.1", 53);
        // A leftover server would answer in its place: fail at once.
        new DatagramSocket(server).close();
        // -k keeps dnsmasq in the foreground, so the Process tracks it and destroy stops it. The
        // other flags shut out every other configuration and address source.
        String command = "/usr/sbin/dnsmasq -k --no-resolv --no-hosts --conf-file=/dev/null --pid-file= --listen-address=127.0.0.1 --bind-interfaces";
        for (var address : addresses) command += " --address=" + address;
        Process process = new ProcessBuilder(command.split(" ")).inheritIO().start();
        byte[] query = "\0\1\1\0\0\1\0\0\0\0\0\0\1x\0\0\1\0\1".getBytes(); // A? x (the answer overwrites it)
        var packet = new DatagramPacket(query, query.length, server);
        try (var socket = new DatagramSocket()) {
            socket.setSoTimeout(100);
            // Up to 100 tries of 100 ms each, about 10 seconds, stopping early if the process
            // exits.
            for (int i = 0; i < 100 && process.isAlive(); i++) {
                socket.send(packet);
                try {
                    // Any reply at all shows the server is answering.
                    socket.receive(packet);
                    return process;
                } catch (SocketTimeoutException notYet) {
                }
            }
        }
        // The process is stopped before throwing, so a failed start leaves nothing running.
        stop(process);
        throw new IllegalStateException("dnsmasq did not start");
    }

    // Call it in a finally: a leftover dnsmasq blocks every later start.
    public static void stop(Process process) throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
