/*
 * Why the tunnel last stopped; NONE is the reason the initial stopped state carries.
 */
package unnamed;

public enum StopReason { NONE, USER_ACTION, REVOKED, ERROR, EXPIRED }
