/*
 * Callbacks a plugin gets as an activity attaches, detaches for a configuration change,
 * reattaches, or finally detaches.
 */
package unnamed;

public interface ActivityAwarePlugin {
    void onAttachedToActivity(ActivityAttachment binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityAttachment binding);

    void onDetachedFromActivity();
}
