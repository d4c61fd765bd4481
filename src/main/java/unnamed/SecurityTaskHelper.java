/*
 * Static wrappers around Android framework calls: one builds a task description from a label and a
 * color, and the others turn on unlocked-device-required or StrongBox backing on a key generation
 * builder.
 */
package unnamed;

import android.app.ActivityManager;
import android.security.keystore.KeyGenParameterSpec;

public abstract class SecurityTaskHelper {
    public static ActivityManager.TaskDescription newTaskDescription(String label, int color) {
        // Passes 0 as the icon resource id.
        return new ActivityManager.TaskDescription(label, 0, color);
    }

    public static KeyGenParameterSpec.Builder withUnlockedDeviceRequired(KeyGenParameterSpec.Builder builder) {
        return builder.setUnlockedDeviceRequired(true);
    }

    public static void applyUnlockedDeviceRequired(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }

    public static void applyStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
