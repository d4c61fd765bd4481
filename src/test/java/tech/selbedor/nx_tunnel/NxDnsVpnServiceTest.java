/*
 * Robolectric tests of the VPN service's lifecycle. Each test parks a config in
 * TunnelHub.pendingStarts under a fresh token and starts the service with that token in a START
 * intent. It then drives the main looper and checks TunnelHub.state, the notifications and the
 * events sent to the Dart side. setUp resets the static state, and tearDown stops any running
 * service, because TunnelHub is static and would leak between tests.
 */
package tech.selbedor.nx_tunnel;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static unnamed.StopReason.*;
import static unnamed.TunnelHub.state;
import static unnamed.TunnelPhase.*;

import android.app.*;
import android.content.Intent;
import io.flutter.embedding.engine.FlutterJNI;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class NxDnsVpnServiceTest {
    static final String PACKAGE = "tech.selbedor.nx_tunnel.";
    final FlutterJNI jni = new FlutterJNI();
    Process dnsmasq;

    @Before public void setUp() {
        state = new TunnelStatus(STOPPED, null, null, NONE, null, null, null, null);
        ShadowVpnService.setPrepareResult(null); // consent given
        // The listener's sink records every event in jni.sentToDart, which sentToDart decodes.
        TunnelHub.listener = new EventStreamHandler(17);
        TunnelHub.listener.sink = new StreamChannel(new Messenger(jni), "events", EventCodec.instance);
    }

    @After public void tearDown() throws Exception {
        if (dnsmasq != null) Dnsmasq.stop(dnsmasq);
        if (TunnelHub.service != null) TunnelHub.service.stopTunnel(USER_ACTION);
    }

    // Like NxTunnelPlugin; a null primary: no settings.
    NxDnsVpnService start(String primary, long expiresAt) throws Exception {
        // The token keys the pending config; with primary null the token is sent with nothing
        // stored under it, which is the no-settings case.
        int token = TunnelHub.tokenCounter.incrementAndGet();
        if (primary != null) TunnelHub.pendingStarts.put(token, new PendingStart(new TunnelConfig(java.net.InetAddress.getByName(primary), null, 4000,
                expiresAt, "example.test", false, new DisplaySettings("nx", "Starting", "{ms} ms {elapsed}", "On", "Stop", "Revoked", "Expired", "en"))));
        return Robolectric.buildService(NxDnsVpnService.class, new Intent(PACKAGE + "action.START")
                .putExtra(PACKAGE + "extra.START_TOKEN", token)).create().startCommand(0, 1).get();
    }

    NxDnsVpnService start() throws Exception {
        return start("127.0.0.1", Long.MAX_VALUE);
    }

    static Notification shown(NxDnsVpnService vpn, int id) {
        return shadowOf((NotificationManager) vpn.notification.manager).getNotification(id);
    }

    String sentToDart() {
        var sent = new StringBuilder();
        // The second element of each entry is the encoded message; the decoded results are
        // concatenated so a test can search them as text.
        for (Object[] message : new ArrayList<>(jni.sentToDart)) sent.append(JsonMessageCodec.INSTANCE.decode((java.nio.ByteBuffer) message[1]));
        return sent.toString();
    }

    // Runs posted work until the condition holds (10 s at most).
    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The main looper is idled before each check, so posted events and notification updates
        // run while background probes finish.
        for (idleMainLooper(); !condition.getAsBoolean(); idleMainLooper()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    @Test public void startRunsInTheForegroundWithAStopAction() throws Exception {
        var vpn = start();
        assertEquals(RUNNING, state.phase);
        var foreground = shadowOf(vpn).getLastForegroundNotification();
        // The tests read the running notification under 28280 and the revoked or expired notice
        // under 28281.
        assertEquals(28280, shadowOf(vpn).getLastForegroundNotificationId());
        assertTrue((foreground.flags & FLAG_ONGOING_EVENT) != 0);
        assertEquals("On", shown(vpn, 28280).extras.getString(EXTRA_TITLE));
        assertEquals("Stop", foreground.actions[0].title);
        var stop = shadowOf(foreground.actions[0].actionIntent).getSavedIntent();
        assertEquals(PACKAGE + "action.STOP", stop.getAction());
        assertEquals(NxDnsVpnService.class.getName(), stop.getComponent().getClassName());
    }

    @Test public void startWithoutSettingsOrConsentStopsWithError() throws Exception {
        start(null, 0);
        assertEquals(ERROR, state.reason);
        // Calling setUp again resets state and the listener; a non-null prepare result then means
        // consent has not been given.
        setUp();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        assertNull(start().tunnel);
        assertEquals(ERROR, state.reason);
    }

    @Test public void stopAndRevokeStopWithTheirReasonsRevokeNotifies() throws Exception {
        var vpn = start();
        vpn.onStartCommand(new Intent(PACKAGE + "action.STOP"), 0, 2);
        // STOP is handled through the main looper, so the phase changes only after idling.
        assertEquals(RUNNING, state.phase); // queued
        idleMainLooper();
        assertEquals(STOPPED, state.phase);
        assertEquals(USER_ACTION, state.reason);
        // A user stop shows no notice under 28281, unlike a revoke.
        assertNull(shown(vpn, 28281));
        vpn = start();
        vpn.onRevoke();
        idleMainLooper();
        assertEquals(REVOKED, state.reason);
        assertEquals("Revoked", shown(vpn, 28281).extras.getString(EXTRA_TEXT));
    }

    @Test public void expiryWhileRunningStopsWithExpired() throws Exception {
        var vpn = start("127.0.0.1", System.currentTimeMillis() + 2000);
        // 2 s of looper time pass but the wall clock has not reached expiresAt, so the check
        // reschedules itself; after a real 2 s sleep the next check stops with EXPIRED.
        idleMainLooper(2000); // still valid by the wall clock
        assertEquals(RUNNING, state.phase);
        Thread.sleep(2000);
        idleMainLooper(2000);
        assertEquals(EXPIRED, state.reason);
        assertEquals("Expired", shown(vpn, 28281).extras.getString(EXTRA_TEXT));
    }

    @Test public void statusTickShowsLatestPingAndElapsedTime() throws Exception {
        dnsmasq = Dnsmasq.start("/example.test/192.0.2.10");
        var vpn = start();
        // With a 4000 ms interval the first probe fires at 4 s; waiting for a sample lets the real
        // query finish before the tick at 5 s publishes it.
        idleMainLooper(4000); // probe at 4 s, tick at 5 s
        await(() -> vpn.tunnel.pinger.snapshot().sampleCount > 0);
        idleMainLooper(1000);
        var status = shown(vpn, 28280).extras.getString(EXTRA_TEXT);
        // The template's {ms} and {elapsed} become the ping and an elapsed time under ten seconds,
        // e.g. "12 ms 00:00:05".
        assertTrue(status, status.matches(state.pingMs + " ms 00:00:0\\d"));
    }

    @Test public void threeFailuresReportUpstreamDownOnceAndANetworkChangeRetries() throws Exception {
        var vpn = start("::1", Long.MAX_VALUE); // no DNS there: probes fail
        var gate = vpn.retryState;
        // Moving nextAllowed a minute ahead keeps a timed retry from running during the test.
        gate.nextAllowed = android.os.SystemClock.elapsedRealtime() + 60000; // no timed retry
        vpn.tunnel.probe();
        vpn.tunnel.probe();
        await(() -> vpn.tunnel.pinger.stats.consecutiveFailures == 2);
        // Two failures stay below the threshold of three, so the gate is still unarmed.
        assertFalse(gate.armed);
        vpn.tunnel.probe();
        await(() -> gate.armed);
        long generation = gate.generation;
        assertTrue(sentToDart().contains("\"generation\":" + generation)); // only upstreamDown has one
        assertTrue(shown(vpn, 28280).extras.getString(EXTRA_TEXT).startsWith("\u26a0"));
        // A stale generation is ignored, so no retry starts.
        vpn.retryTunnel(generation - 1);
        assertFalse(gate.running);
        vpn.networkMonitor.callback.onAvailable(ShadowNetwork.newInstance(100)); // the first: no change
        assertTrue(gate.armed);
        // Only a second, different network starts the retry while the gate is armed.
        vpn.networkMonitor.callback.onAvailable(ShadowNetwork.newInstance(101));
        assertTrue(gate.running);
        await(() -> gate.armed); // the retry failed: re-armed, the new generation unreported
        assertFalse(sentToDart().contains("\"generation\":" + gate.generation));
    }
}
