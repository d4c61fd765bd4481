package unnamed;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the VPN's TUN device (android.net.VpnService.Builder under Robolectric).
 * establish() returns a descriptor over a loopback UDP socket connected to `peer`, so each read
 * and write is one IP packet; tests and the example play the device through `peer`.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    // The device side of the last establish().
    public static DatagramSocket peer;
    // The tunnel sides stay referenced: a collected channel would close its descriptor's number.
    static final java.util.List<DatagramChannel> tunnels = new java.util.ArrayList<>();

    @RealObject
    VpnService.Builder builder;

    // The real ones need Android's address parser or package manager; here they only chain.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Android's throws IllegalArgumentException for a bad address or prefix; this ignores both
        // arguments.
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    /**
     * Android's gives null when the app is unprepared; this never does, opening a fresh loopback
     * pair on each call.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel tunnel = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        peer = new DatagramSocket(0, loopback);
        peer.connect(tunnel.getLocalAddress());
        tunnel.connect(peer.getLocalSocketAddress());
        tunnels.add(tunnel);
        Field fd = Class.forName("sun.nio.ch.DatagramChannelImpl").getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(tunnel));
    }
}
