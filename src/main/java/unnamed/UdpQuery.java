/*
 * An immutable record of one DNS query read from the tunnel: the IP version, both endpoints and
 * the UDP payload without its header. SessionRunner is its source here and always passes 53 as the
 * destination port.
 */
package unnamed;

import java.net.InetAddress;

/** A DNS query read from the TUN: the packet's IP version, addresses, ports and UDP payload. */
public final class UdpQuery {
    public final int ipVersion;
    public final InetAddress sourceAddress, destinationAddress;
    public final int sourcePort, destinationPort;
    public final byte[] payload;

    public UdpQuery(int ipVersion, InetAddress sourceAddress, InetAddress destinationAddress, int sourcePort, int destinationPort, byte[] payload) {
        this.ipVersion = ipVersion;
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.payload = payload;
    }
}
