package unnamed;

// The caller's continuation that NxTunnelPlugin.requestVpnPermission answers.
public interface ResumeCallback extends ContinuationRef {
}
