package unnamed;

import tech.selbedor.nx_tunnel.NxTunnelPlugin;

/** Frees the plugin's pending consent request when it is cancelled, unless a newer one took its place. */
public final class PermissionCancel implements Runnable {
    public final NxTunnelPlugin plugin;
    public final PendingResult hook;

    public PermissionCancel(NxTunnelPlugin plugin, PendingResult hook) {
        this.plugin = plugin;
        this.hook = hook;
    }

    @Override
    public void run() {
        if (plugin.pendingPermission == hook) plugin.pendingPermission = null;
    }
}
