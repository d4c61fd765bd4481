package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTaskHelperTest {
    @Test
    public void helpersSetWhatTheirNamesSay() {
        ActivityManager.TaskDescription task = SecurityTaskHelper.newTaskDescription("Tunnel", 0xff112233);
        assertEquals("Tunnel", task.getLabel());
        assertEquals(0xff112233, task.getPrimaryColor());

        KeyGenParameterSpec.Builder chained = new KeyGenParameterSpec.Builder("a", KeyProperties.PURPOSE_ENCRYPT);
        assertSame(chained, SecurityTaskHelper.withUnlockedDeviceRequired(chained));
        SecurityTaskHelper.applyStrongBox(chained);
        KeyGenParameterSpec.Builder applied = new KeyGenParameterSpec.Builder("b", KeyProperties.PURPOSE_ENCRYPT);
        SecurityTaskHelper.applyUnlockedDeviceRequired(applied);

        KeyGenParameterSpec spec = chained.build();
        assertTrue(spec.isUnlockedDeviceRequired() && spec.isStrongBoxBacked());
        assertTrue(applied.build().isUnlockedDeviceRequired());
    }
}
