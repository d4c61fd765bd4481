/*
 * Holds the attached activity and a HashSet of the result handlers that plugins register for it,
 * so a handler added twice is kept once.
 */
package unnamed;

import android.app.Activity;

import java.util.HashSet;

public final class ActivityAttachmentImpl implements ActivityAttachment {
    public final Activity activity;
    /**
     * The ActivityResultHandlers that plugins add; each gets the activity's results.
     */
    public final HashSet resultListeners = new HashSet();

    public ActivityAttachmentImpl(Activity activity) {
        this.activity = activity;
    }
}
