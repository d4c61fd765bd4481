/*
 * A holder for one constant address, created when the class loads; the port 0 is discarded and
 * only the address is kept.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class VirtualDns {
    // The second DNS address that establishTunnel routes: its queries go to the secondary server.
    // (A literal address is parsed, never looked up.)
    public static final InetAddress ALTERNATE_ADDRESS = new InetSocketAddress("10.111.0.54", 0).getAddress();
}
