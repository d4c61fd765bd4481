/*
 * The host interface; requestVpnPermission may return the suspended marker and answer later
 * through its callback, which TunnelHostApiSetup handles.
 */
package unnamed;

import java.net.UnknownHostException;

/**
 * The calls the Dart side makes on the plugin, each on its own channel (see TunnelHostApiSetup).
 */
public interface TunnelHostApi {
    TunnelHostApiSetup Companion = new TunnelHostApiSetup(-1, null, null);

    Object requestVpnPermission(ResumeCallback callback);

    void startTunnel(TunnelRequest request) throws UnknownHostException;

    PrivateDnsStatus readPrivateDns();
}
