/*
 * Builds and configures the service's notification channel, one step per call, under the fixed id
 * nx_tunnel.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The service's notification channel (API 26 and later): quiet, no badge. */
public final class ChannelCompat {
    public static final String ID = "nx_tunnel";

    // Nothing to set up before create; kept for the call site.
    public static void prepare() {
    }

    public static NotificationChannel create(String name) {
        // Low importance shows the notification without a sound or a heads-up.
        return new NotificationChannel(ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void disableSound(NotificationChannel channel) {
        // A null sound and null attributes, so the channel plays nothing even where its importance
        // would allow it.
        channel.setSound(null, null);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
