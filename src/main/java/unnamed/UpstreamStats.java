/*
 * The same latency figures as StatsSnapshot plus sampleCount; ServiceTask treats a sampleCount of
 * 0 as no ping yet.
 */
package unnamed;

public final class UpstreamStats {
    public final long latencyMs, minMs, maxMs, avgMs;
    public final int sampleCount;

    public UpstreamStats(long latencyMs, long minMs, long maxMs, long avgMs, int sampleCount) {
        this.latencyMs = latencyMs;
        this.minMs = minMs;
        this.maxMs = maxMs;
        this.avgMs = avgMs;
        this.sampleCount = sampleCount;
    }
}
