package unnamed;

import android.net.VpnService;
import java.net.DatagramSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/** Stand-in for android.net.VpnService's protect(), which needs the device: sockets always count as protected. */
@Implements(VpnService.class)
public class ShadowVpn extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // The socket is ignored; Android's returns false when protecting fails.
        return true;
    }
}
