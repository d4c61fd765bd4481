/*
 * An immutable set of four latency figures: the latest, minimum, maximum and average.
 */
package unnamed;

/** Upstream latency figures in milliseconds. */
public final class StatsSnapshot {
    public final long latencyMs, minMs, maxMs, avgMs;

    public StatsSnapshot(long latencyMs, long minMs, long maxMs, long avgMs) {
        this.latencyMs = latencyMs;
        this.minMs = minMs;
        this.maxMs = maxMs;
        this.avgMs = avgMs;
    }
}
