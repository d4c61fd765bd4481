/*
 * Runs the whole app flow as a printed demonstration. dnsmasq is started with two rules, then the
 * activity is built, events are subscribed to, and consent is granted through the dialog. Next,
 * private DNS is read, startTunnel is rejected with an empty primary and then accepted, and the
 * service is built from the intent it started. IPv4 and IPv6 queries go through the tunnel, the
 * notification is read after a status tick, and its stop action is tapped. events() is called
 * after each step, and seen tracks how many sent messages have already been printed.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import io.flutter.embedding.engine.FlutterJNI;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import tech.selbedor.nx_tunnel.MainActivity;
import tech.selbedor.nx_tunnel.NxDnsVpnService;

/**
 * The start: runs the app under Robolectric and plays the host's part, the Dart side, the TUN
 * device and dnsmasq as the upstream server. Run: mvn -B test -Dtest=NxTunnelExample
 */
@RunWith(RobolectricTestRunner.class)
public class NxTunnelExample {
    static final String API = "dev.flutter.pigeon.nx_tunnel.NxTunnelHostApi.";
    FlutterJNI jni;
    /**
     * The index of the first entry in sentToDart not yet printed.
     */
    int seen;

    @Test
    public void run() throws Exception {
        // The second rule answers the probe name used in the request below.
        Process dnsmasq = Dnsmasq.start("/example.test/192.0.2.10", "/nxping.test/192.0.2.20");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            jni = activity.engine.jni;
            call("dev.flutter.pigeon.nx_tunnel.NxTunnelEventApi.events", new JSONObject().put("method", "listen"));

            // A non-null prepare result makes the consent request open the dialog.
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
            // Sent directly rather than through call, because the answer only exists after the
            // dialog result is delivered.
            int consent = jni.dartSend(API + "requestVpnPermission", JsonMessageCodec.INSTANCE.encode(new JSONArray()));
            Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
            // From here on VpnService.prepare reports consent held, as after a real grant.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, null);
            print("requestVpnPermission", jni.answer(consent));
            print("readPrivateDns", call(API + "readPrivateDns", new JSONArray()));

            JSONObject request = new JSONObject().put("channelName", "tunnel").put("title", "nxping starting")
                    .put("statusTemplate", "ping {ms} ms, up {elapsed}").put("runningTitle", "nxping on").put("stopLabel", "Stop")
                    .put("revokedNotice", "VPN revoked").put("expiredNotice", "Plan expired").put("languageTag", "en")
                    .put("primaryDns", "").put("probeName", "nxping.test").put("intervalMs", 60000)
                    .put("expiresAt", System.currentTimeMillis() + 86400000L).put("strict", false);
            // The empty primaryDns shows the invalid_config answer.
            print("startTunnel (empty primaryDns)", call(API + "startTunnel", new JSONArray().put(request)));
            // put changes the same request object and returns it, so only primaryDns differs in
            // this second request.
            print("startTunnel", call(API + "startTunnel", new JSONArray().put(request.put("primaryDns", "127.0.0.1"))));

            Intent start = shadowOf(activity.getApplication()).getNextStartedService();
            // startTunnel only asks for the service to start, so the test creates it from the
            // started intent as the system would.
            NxDnsVpnService service = Robolectric.buildService(NxDnsVpnService.class, start).create().startCommand(0, 1).get();
            events();
            ShadowVpnBuilder.peer.setSoTimeout(5000);
            byte[] client6 = InetAddress.getByName("fd6e:7870::1").getAddress(), dns6 = InetAddress.getByName("fd6e:7870::53").getAddress();
            // Each pair is a client address and a DNS address, IPv4 first and then IPv6.
            for (byte[][] ends : new byte[][][]{{DnsForwardingTest.CLIENT4, DnsForwardingTest.DNS4}, {client6, dns6}}) {
                DnsForwardingTest.send(DnsForwardingTest.packet(ends[0], ends[1], 0x1234, false));
                byte[] reply = DnsForwardingTest.receive();
                // The last 4 bytes of the reply are the answered address.
                System.out.println("device: ns.example.test from " + InetAddress.getByAddress(ends[1]).getHostAddress()
                        + " -> " + InetAddress.getByAddress(Arrays.copyOfRange(reply, reply.length - 4, reply.length)).getHostAddress()
                        + " (" + reply.length + "-byte IP packet)");
            }

            // The 5-second status tick fills the notification's template.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(28280);
            System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            events();

            // The stop action's saved intent is handed straight to onStartCommand, with start id
            // 2, as a tap would deliver it.
            Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
            System.out.println("tapping '" + shown.actions[0].title + "'");
            service.onStartCommand(stop, 0, 2);
            events();
        } finally {
            // The finally stops dnsmasq even if a step throws.
            Dnsmasq.stop(dnsmasq);
        }
    }

    // Sends one message as Dart does and returns the app's answer; prints the events it caused.
    ByteBuffer call(String channel, Object message) {
        int id = jni.dartSend(channel, JsonMessageCodec.INSTANCE.encode(message));
        events();
        return jni.answer(id);
    }

    void print(String what, ByteBuffer answer) {
        System.out.println(what + " -> " + JsonMessageCodec.INSTANCE.decode(answer));
    }

    // Runs what is due on the main thread and prints each new event that Dart received.
    void events() {
        // Idling first lets events posted to the main thread reach the jni before they are
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        while (seen < jni.sentToDart.size()) {
            Object[] sent = jni.sentToDart.get(seen++);
            // Only messages on the event channel are printed, and all others are skipped while
            // still advancing seen.
            if (((String) sent[0]).endsWith("events")) System.out.println("event: " + JsonMessageCodec.INSTANCE.decode((ByteBuffer) sent[1]));
        }
    }
}
