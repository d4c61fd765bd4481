package unnamed;

/**
 * Guards reconnects of one session. Armed, it lets one retry run once earliestRetry has passed;
 * each arming takes a new generation, so requests for an older one are dropped.
 */
public final class RetryGate {
    public final DefaultProvider generations;
    public boolean armed;
    public boolean running;
    // SystemClock.elapsedRealtime() values.
    public long earliestRetry;
    public long nextAllowed;
    public long generation;

    public RetryGate(DefaultProvider generations) {
        this.generations = generations;
    }

    // A retry starts no sooner than nextAllowed, which retryTunnel sets 10 s after the last one.
    public final void arm(long now) {
        armed = true;
        running = false;
        generation = ((Long) generations.now()).longValue();
        earliestRetry = Math.max(now, nextAllowed);
    }
}
