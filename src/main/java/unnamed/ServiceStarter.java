/*
 * Starts a service that may run in the foreground, through the platform's Context call.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    /** API 26 and later: the service must call startForeground soon after. */
    public static void startForeground(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
