/*
 * Contract for handling a key event and reporting the outcome through a callback.
 */
package unnamed;

import android.view.KeyEvent;

public interface KeyEventHandler {
    void onKeyEvent(KeyEvent keyEvent, KeyHandledCallback callback);
}
