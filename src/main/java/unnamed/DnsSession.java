/*
 * Probes the upstream DNS servers and keeps their latency and failure history. probe builds a
 * query, tries the primary and then the secondary through DnsResolver, records the result and
 * tells failureListener of a failure. snapshot summarises the stored latencies. stats is locked
 * for every read and write, so these two can run on different threads.
 */
package unnamed;

import java.net.InetAddress;
import java.util.concurrent.ThreadLocalRandom;

/** What ReplyPacketSender needs to answer a query, and the upstream probe. */
public final class DnsSession {
    public final DnsResolver resolver;
    public final PairHolder dnsServers;
    public final LatencyStats stats = new LatencyStats();
    public final TunnelOutput output;
    public final DefaultProvider clock = new DefaultProvider(3);
    public final SessionListener failureListener;
    public final String probeName;

    public DnsSession(DnsResolver resolver, PairHolder dnsServers, TunnelOutput output, SessionListener failureListener, String probeName) {
        this.resolver = resolver;
        this.dnsServers = dnsServers;
        this.output = output;
        this.failureListener = failureListener;
        this.probeName = probeName;
    }

    /**
     * Sends an A query for the probe name to the primary, then to the secondary when that gives no
     * answer, and records the outcome as ReplyPacketSender does. Blocks; true on an answer.
     */
    public boolean probe() {
        // A random 16-bit id lets the resolver match the answer to this query.
        int id = ThreadLocalRandom.current().nextInt(65536);
        // Header (id, recursion desired, one question), the name as labels, type A, class IN.
        byte[] query = new byte[probeName.length() + 18];
        ByteUtils.putShort(query, 0, id);
        // 0x01 in flags byte 2 asks for recursion.
        query[2] = 1;
        // The question count is 1, held in bytes 4 and 5.
        query[5] = 1;
        int at = 12;
        for (String label : probeName.split("\\.")) {
            query[at++] = (byte) label.length();
            for (int i = 0; i < label.length(); i++) query[at++] = (byte) label.charAt(i);
        }
        // at now points at the name's closing zero; type A takes the next two bytes and class IN
        // the two after those.
        query[at + 2] = 1;
        query[at + 4] = 1;
        DnsResponse response = resolver.resolve((InetAddress) dnsServers.first, query, id);
        // The secondary is skipped when there is none or when the resolver was closed in the
        // meantime.
        if (response == null && dnsServers.second != null && !resolver.closed) {
            response = resolver.resolve((InetAddress) dnsServers.second, query, id);
        }
        // A probe ended by closing records nothing.
        if (resolver.closed) return false;
        long nowMs = ((Number) clock.now()).longValue() / 1000000L;
        synchronized (stats) {
            stats.totalQueries++;
            if (response != null) {
                long latency = response.latencyMs < 0 ? 0 : response.latencyMs;
                stats.latencies[stats.latencyIndex] = latency;
                // The last 20 latencies are kept in a ring; past 20 the oldest is overwritten and
                // latencyCount stays at 20.
                stats.latencyIndex = (stats.latencyIndex + 1) % 20;
                if (stats.latencyCount < 20) stats.latencyCount++;
                stats.lastLatency = latency;
                stats.successCount++;
                stats.consecutiveFailures = 0L;
            } else {
                stats.failureTimes[stats.failureIndex] = nowMs;
                // The last 8 failure times, in milliseconds, are kept the same way.
                stats.failureIndex = (stats.failureIndex + 1) % 8;
                stats.consecutiveFailures++;
            }
        }
        // The listener is called outside the lock.
        if (response == null) failureListener.onFailure();
        return response != null;
    }

    // The last latency, and min, max and average over the ring's samples (all 0 without samples).
    public UpstreamStats snapshot() {
        synchronized (stats) {
            int count = stats.latencyCount;
            long min = count == 0 ? 0 : Long.MAX_VALUE, max = 0, sum = 0;
            for (int i = 0; i < count; i++) {
                long latency = stats.latencies[i];
                min = Math.min(min, latency);
                max = Math.max(max, latency);
                sum += latency;
            }
            // Example: samples 10, 30 and 20 give min 10, max 30 and average 20; integer division
            // rounds the average down.
            return new UpstreamStats(stats.lastLatency, min, max, count == 0 ? 0 : sum / count, count);
        }
    }
}
