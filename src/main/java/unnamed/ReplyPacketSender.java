/*
 * Implements a suspend body with three behaviors chosen by kind: 0 compares two ranked entries, 1
 * answers one intercepted DNS query, and any other kind removes keys from a preferences object or
 * clears it. Each invoke builds a fresh instance through create, binds the call's value as the
 * target where the kind needs it, and runs invokeSuspend once with the unit value. Kind 1 reads
 * the DNS id from the query, tries the primary or alternate server, and retries once on the other
 * server. It records latency or failure statistics under the stats lock and writes a hand-built
 * IP/UDP reply unless the resolver has been closed.
 */
package unnamed;

import java.net.InetAddress;
import java.util.List;

public final class ReplyPacketSender extends SuspendBody implements BinaryFunction {
    /**
     * Selects the branch in invoke, create and invokeSuspend: 0, 1, or any other value.
     */
    public final int kind;
    /**
     * Not final because create assigns it on the new instance for kind 0 and the default kind;
     * kind 1 sets it in its constructor.
     */
    public Object target;
    public final Object argument;

    public ReplyPacketSender(DnsSession target, UdpQuery argument, ContinuationRef completion) {
        super(2, completion);
        this.kind = 1;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Used for kind 0 and the default kind; target stays null until create fills it in.
     */
    public ReplyPacketSender(Object argument, ContinuationRef completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        UnitValue unit = UnitValue.INSTANCE;
        switch (this.kind) {
            case 0:
                // Only kind 0 returns the body's result, a Boolean; the other kinds drop it and
                // return unit.
                return ((ReplyPacketSender) create((ContinuationRef) completion, (RankedEntry) value)).invokeSuspend(unit);
            case 1:
                ((ReplyPacketSender) create((ContinuationRef) completion, (Scope) value)).invokeSuspend(unit);
                return unit;
            default:
                ((ReplyPacketSender) create((ContinuationRef) completion, (MutablePrefs) value)).invokeSuspend(unit);
                return unit;
        }
    }

    @Override
    public final ContinuationRef create(ContinuationRef completion, Object value) {
        Object argument = this.argument;
        switch (this.kind) {
            case 0: {
                ReplyPacketSender created = new ReplyPacketSender((RankedEntry) argument, completion, 0);
                created.target = value;
                return created;
            }
            case 1:
                // Kind 1 copies the session and query from this instance, so the value passed to
                // create is not used.
                return new ReplyPacketSender((DnsSession) this.target, (UdpQuery) argument, completion);
            default: {
                ReplyPacketSender created = new ReplyPacketSender((List) argument, completion, 2);
                created.target = value;
                return created;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        switch (this.kind) {
            case 0: {
                Helpers.throwOnFailure(outcome);
                RankedEntry target = (RankedEntry)this.target;
                RankedEntry argument = (RankedEntry)this.argument;
                // True only for a MarkedEntry whose rank does not exceed the argument's; ranks 3
                // against 5 give true, and 5 against 3 give false.
                return target instanceof MarkedEntry && target.rank <= argument.rank;
            }
            case 1: {
                Helpers.throwOnFailure(outcome);

                final DnsSession session = (DnsSession) this.target;
                UdpQuery argument = (UdpQuery) this.argument;

                byte[] queryBytes = argument.payload;
                // A payload under two bytes has no DNS id, so the query is dropped without
                // updating stats or sending a reply.
                if (queryBytes.length < 2) return UnitValue.INSTANCE;
                int highByte = queryBytes[0] & 0xFF;
                int lowByte = queryBytes[1] & 0xFF;
                // Reads the DNS id big-endian: bytes 0x12, 0x34 give 0x1234, which is 4660.
                int dnsId = (highByte << 8) | lowByte;

                InetAddress dnsServer = (InetAddress) session.dnsServers.first;

                // Queries sent to the alternate virtual address go to the second server when one
                // is set; otherwise they go to the first.
                if (argument.destinationAddress.equals(VirtualDns.ALTERNATE_ADDRESS)) {
                    InetAddress alt = (InetAddress) session.dnsServers.second;
                    if (alt != null) {
                        dnsServer = alt;
                    }
                }

                DnsResponse response = session.resolver.resolve(
                        dnsServer,
                        argument.payload,
                        dnsId
                );

                // Retry against the other DNS server
                if (response == null && !session.resolver.closed) {
                    PairHolder dnsTarget = session.dnsServers;
                    InetAddress primary = (InetAddress) dnsTarget.first;
                    InetAddress fallback = null;
                    // The retry target is the other half of the server pair; if the server that
                    // failed has no partner, for example a null second server, no retry is made.
                    if (dnsServer.equals(primary)) {
                        fallback = (InetAddress) dnsTarget.second;
                    } else if (dnsServer.equals(dnsTarget.second)) {
                        fallback = primary;
                    }

                    if (fallback != null) {
                        response = session.resolver.resolve(
                                fallback,
                                argument.payload,
                                dnsId
                        );
                    }
                }
                // If the resolver was closed during the lookup, the call ends without updating
                // stats or writing a reply.
                if (session.resolver.closed) return UnitValue.INSTANCE;
                if (response != null) {
                    LatencyStats stats = session.stats;
                    long latencyMs = response.latencyMs;

                    synchronized (stats) {
                        // A negative latency is stored as 0.
                        long safeLatency = latencyMs < 0 ? 0 : latencyMs;
                        // The last 20 latencies form a ring: the index wraps from 19 to 0, and the
                        // count stops at 20, so it shows how many slots hold data.
                        stats.latencies[stats.latencyIndex] = safeLatency;
                        stats.latencyIndex = (stats.latencyIndex + 1) % 20;
                        if (stats.latencyCount < 20) {
                            stats.latencyCount++;
                        }
                        stats.lastLatency = safeLatency;
                        stats.totalQueries++;
                        stats.successCount++;
                        // A success resets the run of consecutive failures.
                        stats.consecutiveFailures = 0L;
                    }

                    byte[] dnsResponseBytes = response.data;

                    // Addresses are swapped: the reply comes from the address that was queried and
                    // goes back to the querying host.
                    byte[] sourceIp = argument.destinationAddress.getAddress();
                    byte[] destIp = argument.sourceAddress.getAddress();

                    // UDP length is the 8-byte header plus the DNS data; a 100-byte answer gives
                    // 108, a 128-byte IPv4 packet, or a 148-byte IPv6 packet.
                    int udpLength = dnsResponseBytes.length + 8;
                    boolean isIpv6 = argument.ipVersion == 6;
                    int ipHeaderLength = isIpv6 ? 40 : 20;
                    int totalPacketLength = ipHeaderLength + udpLength;

                    // The new array is zero-filled, so unset header fields and the checksum slots
                    // are already zero when the checksums are summed.
                    byte[] responsePacket = new byte[totalPacketLength];

                    // IP header
                    if (!isIpv6) {
                        responsePacket[0] = 0x45; // IPv4, IHL 5
                        ByteUtils.putShort(responsePacket, 2, totalPacketLength);
                        ByteUtils.putShort(responsePacket, 6, 0x4000); // Don't Fragment
                        responsePacket[8] = 64; // TTL
                        responsePacket[9] = 17; // UDP protocol

                        // Address lengths must match the IP version: IPv4 expects 4-byte addresses
                        // at offsets 12 and 16.
                        System.arraycopy(sourceIp, 0, responsePacket, 12, sourceIp.length);
                        System.arraycopy(destIp, 0, responsePacket, 16, destIp.length);

                        // IPv4 Checksum
                        long sum = ByteUtils.sum16(responsePacket, 0, ipHeaderLength);
                        // Folds carries back into 16 bits; for example, 0x2A3F5 becomes 0xA3F5 +
                        // 0x2 = 0xA3F7. The header checksum is the one's complement of the result.
                        while ((sum >> 16) != 0) {
                            sum = (sum & 0xFFFF) + (sum >> 16);
                        }
                        ByteUtils.putShort(responsePacket, 10, (int) ~sum & 0xFFFF);
                    } else {
                        responsePacket[0] = 0x60; // IPv6
                        // The IPv6 payload length counts only the UDP part, not the 40-byte fixed
                        // header.
                        ByteUtils.putShort(responsePacket, 4, udpLength); // Payload Length
                        responsePacket[6] = 17; // UDP protocol
                        responsePacket[7] = 64; // Hop Limit

                        System.arraycopy(sourceIp, 0, responsePacket, 8, sourceIp.length);
                        System.arraycopy(destIp, 0, responsePacket, 24, destIp.length);
                    }

                    // UDP header
                    ByteUtils.putShort(responsePacket, ipHeaderLength, argument.destinationPort);
                    // The ports are swapped as well, so the reply goes from the queried port back
                    // to the sender's source port.
                    ByteUtils.putShort(responsePacket, ipHeaderLength + 2, argument.sourcePort);
                    ByteUtils.putShort(responsePacket, ipHeaderLength + 4, udpLength);

                    // DNS payload
                    System.arraycopy(dnsResponseBytes, 0, responsePacket, ipHeaderLength + 8, dnsResponseBytes.length);

                    // UDP Checksum Calculation (Pseudo-header + UDP header + payload)
                    long udpChecksum = ByteUtils.sum16(sourceIp, 0, sourceIp.length);
                    udpChecksum += ByteUtils.sum16(destIp, 0, destIp.length);
                    udpChecksum += 17; // Protocol
                    udpChecksum += udpLength; // Can exceed 65535, addressed by while loop below
                    if (isIpv6) {
                        // The IPv6 pseudo-header carries the length as 32 bits; this adds the
                        // upper half, which is zero for lengths under 65536.
                        udpChecksum += (udpLength >> 16);
                    }

                    // Sums the UDP header and payload while the checksum field at offset 6 is
                    // still zero.
                    udpChecksum += ByteUtils.sum16(responsePacket, ipHeaderLength, udpLength);

                    while ((udpChecksum >> 16) != 0) {
                        udpChecksum = (udpChecksum & 0xFFFF) + (udpChecksum >> 16);
                    }
                    int finalChecksum = (int) ((~udpChecksum) & 0xFFFF);
                    // A computed checksum of zero is sent as 0xFFFF, because a zero UDP checksum
                    // means that no checksum is present.
                    if (finalChecksum == 0) finalChecksum = 0xFFFF;

                    ByteUtils.putShort(responsePacket, ipHeaderLength + 6, finalChecksum);

                    // Skip the write once the resolver has been closed
                    if (!session.resolver.closed) {
                        session.output.write(responsePacket);
                    }

                } else {
                    // Divides the clock reading by one million, so 5,000,000,000 becomes 5000.
                    long elapsedMs = ((Number) session.clock.now()).longValue() / 1000000L;
                    LatencyStats stats = session.stats;
                    synchronized (stats) {
                        // The last 8 failure times form a ring whose index wraps from 7 to 0; no
                        // count is kept, unlike the latency ring.
                        stats.failureTimes[stats.failureIndex] = elapsedMs;
                        stats.failureIndex = (stats.failureIndex + 1) % 8;
                        stats.totalQueries++;
                        stats.consecutiveFailures++;
                    }
                    // The failure listener is called after the stats lock is released.
                    session.failureListener.onFailure();
                }
                return UnitValue.INSTANCE;
            }

            default: {
                MutablePrefs prefs = (MutablePrefs) this.target;

                Helpers.throwOnFailure(outcome);

                List<String> keysToRemove = (List<String>) this.argument;

                // A null key list clears every entry; otherwise each named key is removed, with a
                // frozen check before each mutation.
                if (keysToRemove != null) {
                    for (String keyName : keysToRemove) {
                        PrefKey prefsKey = new PrefKey(keyName);
                        prefs.checkNotFrozen();
                        prefs.entries.remove(prefsKey);
                    }
                } else {
                    prefs.checkNotFrozen();
                    prefs.entries.clear();
                }

                return UnitValue.INSTANCE;
            }
        }
    }
}
