/*
 * The tunnel's lifecycle phases; ServiceTask publishes pings only in RUNNING.
 */
package unnamed;

public enum TunnelPhase { STOPPED, STARTING, RUNNING, STOPPING }
