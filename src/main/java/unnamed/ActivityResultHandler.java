/*
 * Lets a plugin claim activity results that the registry hands on.
 */
package unnamed;

import android.content.Intent;

public interface ActivityResultHandler {
    /**
     * Returns true when this handler took the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
