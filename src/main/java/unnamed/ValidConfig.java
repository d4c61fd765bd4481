/*
 * Wraps the TunnelConfig produced when validation succeeds.
 */
package unnamed;

/** Validation result: the request is valid. */
public final class ValidConfig {
    public final TunnelConfig config;

    public ValidConfig(TunnelConfig config) {
        this.config = config;
    }
}
