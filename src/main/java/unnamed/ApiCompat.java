/*
 * Wraps the service's typed foreground start and the VPN builder's metering setting, one platform
 * call each.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/** Calls that exist only on newer API levels; the callers check the level. */
public final class ApiCompat {
    // Id 28280 is the one updateNotification posts under; the type matches the manifest.
    public static void startForegroundTyped(Service service, Notification notification) {
        // The three-argument startForeground exists from API 29, and the system-exempted type only
        // from API 34.
        service.startForeground(28280, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    // The tunnel carries only DNS, so it does not make the network metered.
    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
