/*
 * Checks SecurityTaskHelper's static helpers under Robolectric: a task description keeps its label
 * and color, and the keystore builder helpers set unlocked-device-required and StrongBox on the
 * builder they are given, the chaining form returning that same builder.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.SecurityTaskHelper.*;

import android.security.keystore.KeyGenParameterSpec.Builder;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class SecurityTaskHelperTest {
    @Test public void helpersSetWhatTheirNamesSay() {
        var task = newTaskDescription("Tunnel", -1);
        assertEquals("Tunnel", task.getLabel());
        assertEquals(-1, task.getPrimaryColor());
        Builder chain = new Builder("a", 1), plain = new Builder("b", 1);
        assertSame(chain, withUnlockedDeviceRequired(chain));
        applyUnlockedDeviceRequired(plain);
        applyStrongBox(plain);
        assertTrue(chain.build().isUnlockedDeviceRequired());
        assertTrue(plain.build().isUnlockedDeviceRequired() && plain.build().isStrongBoxBacked());
    }
}
