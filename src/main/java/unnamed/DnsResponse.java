/*
 * An upstream answer's bytes, with its round trip in milliseconds.
 */
package unnamed;

public final class DnsResponse {
    public final byte[] data;
    public final long latencyMs;

    public DnsResponse(byte[] data, long latencyMs) {
        this.data = data;
        this.latencyMs = latencyMs;
    }
}
