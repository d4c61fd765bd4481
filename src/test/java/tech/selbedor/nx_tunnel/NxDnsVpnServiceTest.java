package tech.selbedor.nx_tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.embedding.engine.FlutterJNI;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.DisplaySettings;
import unnamed.Dnsmasq;
import unnamed.EventCodec;
import unnamed.EventStreamHandler;
import unnamed.JsonMessageCodec;
import unnamed.LatencyStats;
import unnamed.Messenger;
import unnamed.PendingStart;
import unnamed.RetryGate;
import unnamed.StopReason;
import unnamed.StreamChannel;
import unnamed.TunnelConfig;
import unnamed.TunnelHub;
import unnamed.TunnelPhase;
import unnamed.TunnelStatus;

/** The VPN service started, stopped and watched as the plugin and Android drive it. */
@RunWith(RobolectricTestRunner.class)
public class NxDnsVpnServiceTest {
    static final DisplaySettings DISPLAY = new DisplaySettings("nx", "Starting", "{ms} ms {elapsed}", "On", "Stop", "Revoked", "Expired", "en");
    final FlutterJNI jni = new FlutterJNI();
    final List<NxDnsVpnService> services = new ArrayList<>();
    Process dnsmasq;

    @Before
    public void setUp() {
        TunnelHub.state = new TunnelStatus(TunnelPhase.STOPPED, null, null, StopReason.NONE, null, null, null, null);
        ShadowVpnService.setPrepareResult(null);
        // The Dart side listens, so every event is recorded in jni.sentToDart.
        EventStreamHandler stream = new EventStreamHandler(17);
        stream.sink = new StreamChannel(new Messenger(jni), "events", EventCodec.instance);
        TunnelHub.listener = stream;
    }

    @After
    public void tearDown() throws Exception {
        try {
            for (NxDnsVpnService service : services) service.stopTunnel(StopReason.USER_ACTION);
        } finally {
            if (dnsmasq != null) Dnsmasq.stop(dnsmasq);
        }
    }

    // Starts the service as NxTunnelPlugin does: the settings wait under the intent's token.
    NxDnsVpnService start(String primary, long expiresAt, boolean withSettings) throws Exception {
        int token = TunnelHub.tokenCounter.incrementAndGet();
        if (withSettings) {
            TunnelConfig config = new TunnelConfig(InetAddress.getByName(primary), null, 4000, expiresAt, "example.test", false, DISPLAY);
            TunnelHub.pendingStarts.put(token, new PendingStart(config));
        }
        Intent intent = new Intent("tech.selbedor.nx_tunnel.action.START").putExtra("tech.selbedor.nx_tunnel.extra.START_TOKEN", token);
        NxDnsVpnService service = Robolectric.buildService(NxDnsVpnService.class, intent).create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    NxDnsVpnService start(String primary) throws Exception {
        return start(primary, System.currentTimeMillis() + 3600000L, true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Notification shown(NxDnsVpnService service, int id) {
        return shadowOf((NotificationManager) service.notification.manager).getNotification(id);
    }

    static String text(Notification notification, String key) {
        CharSequence text = notification.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    List<JSONObject> events(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (Object[] sent : new ArrayList<>(jni.sentToDart)) {
            JSONObject event = ((JSONArray) JsonMessageCodec.INSTANCE.decode((ByteBuffer) sent[1])).getJSONObject(0);
            if (type.equals(event.get("type"))) found.add(event);
        }
        return found;
    }

    static void await(String what, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            Thread.sleep(10);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    @Test
    public void startWithSettingsRunsInTheForegroundWithAStopAction() throws Exception {
        NxDnsVpnService service = start("127.0.0.1");
        idle();
        assertEquals(TunnelPhase.RUNNING, TunnelHub.state.phase);
        assertEquals("127.0.0.1", TunnelHub.state.primaryDns);
        List<JSONObject> states = events("state");
        assertEquals("RUNNING", states.get(states.size() - 1).getJSONObject("status").get("phase"));

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(28280, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((foreground.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Starting", text(foreground, Notification.EXTRA_TITLE));
        // Once running, the same notification carries the running title.
        assertEquals("On", text(shown(service, 28280), Notification.EXTRA_TITLE));
        Notification.Action stop = foreground.actions[0];
        assertEquals("Stop", stop.title.toString());
        Intent stopIntent = shadowOf(stop.actionIntent).getSavedIntent();
        assertEquals("tech.selbedor.nx_tunnel.action.STOP", stopIntent.getAction());
        assertEquals(NxDnsVpnService.class.getName(), stopIntent.getComponent().getClassName());
    }

    @Test
    public void aStartWithoutSettingsOrWithoutConsentStopsWithError() throws Exception {
        NxDnsVpnService service = start("127.0.0.1", 0, false);
        assertEquals(StopReason.ERROR, TunnelHub.state.reason);
        assertTrue(shadowOf(service).isStoppedBySelf());

        TunnelHub.state = new TunnelStatus(TunnelPhase.STOPPED, null, null, StopReason.NONE, null, null, null, null);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        service = start("127.0.0.1");
        assertEquals(TunnelPhase.STOPPED, TunnelHub.state.phase);
        assertEquals(StopReason.ERROR, TunnelHub.state.reason);
        assertNull(service.tunnel);
    }

    @Test
    public void stopAndRevokeStopWithTheirReasonsAndRevokePostsItsNotice() throws Exception {
        NxDnsVpnService service = start("127.0.0.1");
        service.onStartCommand(new Intent("tech.selbedor.nx_tunnel.action.STOP"), 0, 2);
        // The stop waits in the action queue.
        assertEquals(TunnelPhase.RUNNING, TunnelHub.state.phase);
        idle();
        assertEquals(TunnelPhase.STOPPED, TunnelHub.state.phase);
        assertEquals(StopReason.USER_ACTION, TunnelHub.state.reason);
        assertNull(shown(service, 28281));

        service = start("127.0.0.1");
        assertEquals(TunnelPhase.RUNNING, TunnelHub.state.phase);
        service.onRevoke();
        idle();
        assertEquals(StopReason.REVOKED, TunnelHub.state.reason);
        assertNull(service.tunnel);
        assertEquals("Revoked", text(shown(service, 28281), Notification.EXTRA_TEXT));
    }

    @Test
    public void thePlanExpiringWhileRunningStopsWithExpired() throws Exception {
        long expiresAt = System.currentTimeMillis() + 2000;
        NxDnsVpnService service = start("127.0.0.1", expiresAt, true);
        // The looper's clock runs ahead of the wall clock: the check finds the plan still valid
        // and checks again later.
        idleFor(2000);
        assertEquals(TunnelPhase.RUNNING, TunnelHub.state.phase);
        await("expiry", () -> System.currentTimeMillis() > expiresAt);
        idleFor(2000);
        assertEquals(TunnelPhase.STOPPED, TunnelHub.state.phase);
        assertEquals(StopReason.EXPIRED, TunnelHub.state.reason);
        assertEquals("Expired", text(shown(service, 28281), Notification.EXTRA_TEXT));
    }

    @Test
    public void theStatusTickShowsTheLatestPingAndTheElapsedTime() throws Exception {
        dnsmasq = Dnsmasq.start("/example.test/192.0.2.10");
        NxDnsVpnService service = start("127.0.0.1");
        // The service loop asks for a probe after intervalMs (4 s), the tick comes at 5 s.
        idleFor(4000);
        await("a ping sample", () -> service.tunnel.pinger.snapshot().sampleCount > 0);
        idleFor(1000);
        Long ping = TunnelHub.state.pingMs;
        assertEquals(Long.valueOf(service.tunnel.pinger.snapshot().latencyMs), ping);
        String status = text(shown(service, 28280), Notification.EXTRA_TEXT);
        assertTrue(status, status.matches(ping + " ms 00:00:0\\d"));
    }

    // Nothing answers DNS on [::1]:53, so each probe fails at once.
    static void probe(NxDnsVpnService service, int times) {
        for (int i = 0; i < times; i++) service.tunnel.probe();
    }

    @Test
    public void threeFailuresReportTheUpstreamDownOnceAndANetworkChangeRetriesTheArmedGate() throws Exception {
        NxDnsVpnService service = start("::1");
        LatencyStats stats = service.tunnel.pinger.stats;
        RetryGate gate = service.retryState;
        // As if a retry had just run: the next may start only in a minute.
        gate.nextAllowed = SystemClock.elapsedRealtime() + 60000;
        probe(service, 2);
        await("two failures", () -> stats.consecutiveFailures == 2);
        idle();
        assertFalse(gate.armed);

        probe(service, 1);
        await("the upstream down", () -> {
            idle();
            return !events("upstreamDown").isEmpty();
        });
        assertTrue(gate.armed);
        assertTrue(service.tunnelStats.warning);
        long generation = gate.generation;
        assertEquals(generation, events("upstreamDown").get(0).getLong("generation"));
        assertTrue(text(shown(service, 28280), Notification.EXTRA_TEXT).startsWith("\u26a0"));
        service.retryTunnel(generation - 1);
        assertFalse(gate.running);

        // The first network seen is the one the tunnel started on: no change.
        service.networkMonitor.callback.onAvailable(ShadowNetwork.newInstance(100));
        assertTrue(gate.armed);
        service.networkMonitor.callback.onAvailable(ShadowNetwork.newInstance(101));
        assertFalse(gate.armed);
        assertTrue(gate.running);
        // The retry's probe fails too: the gate is armed again, with a new generation and no
        // second report.
        await("the retry's result", () -> {
            idle();
            return gate.armed;
        });
        assertEquals(4, stats.consecutiveFailures);
        assertNotEquals(generation, gate.generation);
        assertEquals(1, events("upstreamDown").size());
    }
}
