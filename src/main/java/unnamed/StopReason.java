package unnamed;

/** stopTunnel keys its notices on these ordinals (REVOKED 2, EXPIRED 4): keep the order. */
public enum StopReason { NONE, USER_ACTION, REVOKED, ERROR, EXPIRED }
