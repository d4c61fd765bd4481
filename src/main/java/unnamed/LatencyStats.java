package unnamed;

/** Query outcomes, guarded by the object's own lock: a ring of the last 20 latencies and of the last 8 failure times. */
public final class LatencyStats {
    public final long[] latencies = new long[20];
    public int latencyIndex, latencyCount;
    public long lastLatency, totalQueries, successCount, consecutiveFailures;
    public final long[] failureTimes = new long[8];
    public int failureIndex;
}
