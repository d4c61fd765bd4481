/*
 * Chooses how a launched body starts relative to cancellation of its scope.
 */
package unnamed;

// ATOMIC: the body starts even if its scope was cancelled before it ran.
public enum StartMode {
    DEFAULT,
    ATOMIC
}
