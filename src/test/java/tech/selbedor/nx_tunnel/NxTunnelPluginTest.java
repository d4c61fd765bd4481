package tech.selbedor.nx_tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.JsonMessageCodec;
import unnamed.PendingStart;
import unnamed.StatsSnapshot;
import unnamed.StopReason;
import unnamed.TunnelEvent;
import unnamed.TunnelHub;
import unnamed.TunnelPhase;
import unnamed.TunnelStatus;

/** The plugin's channels, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class NxTunnelPluginTest {
    static final String API = "dev.flutter.pigeon.nx_tunnel.NxTunnelHostApi.";
    static final String EVENTS = "dev.flutter.pigeon.nx_tunnel.NxTunnelEventApi.events";
    static final Intent CONSENT = new Intent("android.net.vpn.CONSENT");

    ActivityController<MainActivity> controller;
    MainActivity activity;
    FlutterJNI jni;

    @Before
    public void setUp() {
        TunnelHub.state = new TunnelStatus(TunnelPhase.STOPPED, null, null, StopReason.NONE, null, null, null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        jni = activity.engine.jni;
    }

    int send(String channel, Object message) {
        return jni.dartSend(channel, JsonMessageCodec.INSTANCE.encode(message));
    }

    JSONArray answer(int id) {
        return (JSONArray) JsonMessageCodec.INSTANCE.decode(jni.answer(id));
    }

    static JSONObject request(String primary, String secondary, String probe, long expiresAt) throws Exception {
        return new JSONObject().put("channelName", "nx").put("title", "nxping").put("statusTemplate", "{ms} ms")
                .put("runningTitle", "On").put("stopLabel", "Stop").put("revokedNotice", "Revoked")
                .put("expiredNotice", "Expired").put("languageTag", "en").put("primaryDns", primary)
                .put("secondaryDns", secondary == null ? JSONObject.NULL : secondary).put("probeName", probe)
                .put("intervalMs", 5000).put("expiresAt", expiresAt).put("strict", true);
    }

    String startError(JSONObject request) throws Exception {
        JSONArray reply = answer(send(API + "startTunnel", new JSONArray().put(request)));
        assertEquals(3, reply.length());
        return reply.getString(0) + ": " + reply.getString(1);
    }

    @Test
    public void consentAlreadyGrantedAnswersTrueAtOnce() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, answer(send(API + "requestVpnPermission", null)).get(0));
    }

    @Test
    public void consentDialogAnswersWithItsOutcomeAndRejectsASecondRequest() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowVpnService.setPrepareResult(CONSENT);
        int granted = send(API + "requestVpnPermission", null);
        assertFalse(jni.answered(granted));
        assertEquals("busy", answer(send(API + "requestVpnPermission", null)).get(0));
        ShadowActivity.IntentForResult shown = shadow.getNextStartedActivityForResult();
        assertEquals(28280, shown.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(shown.intent, Activity.RESULT_OK, null);
        assertEquals(true, answer(granted).get(0));

        // Refused: prepare still asks for consent after the dialog.
        ShadowVpnService.setPrepareResult(CONSENT);
        int refused = send(API + "requestVpnPermission", null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, answer(refused).get(0));
    }

    @Test
    public void losingTheActivityAnswersFalseThenNoActivity() throws Exception {
        ShadowVpnService.setPrepareResult(CONSENT);
        int pending = send(API + "requestVpnPermission", null);
        controller.pause().stop().destroy();
        assertEquals(false, answer(pending).get(0));
        JSONArray reply = answer(send(API + "requestVpnPermission", null));
        assertEquals("no_activity", reply.get(0));
        assertEquals(JSONObject.NULL, reply.get(2));
    }

    @Test
    public void startTunnelRejectsTheFirstInvalidFieldThenConsentAndExpiry() throws Exception {
        long later = System.currentTimeMillis() + 3600000L;
        ShadowVpnService.setPrepareResult(null);
        // A host name is not looked up: only numeric addresses count.
        assertEquals("invalid_config: Invalid primaryDns.", startError(request("dns.example", "x", "bad_name", later)));
        assertEquals("invalid_config: Invalid secondaryDns.", startError(request("192.0.2.1", "192.0.2.256", "bad_name", later)));
        // A blank secondary counts as none.
        assertEquals("invalid_config: Invalid probeName.", startError(request("192.0.2.1", " ", "bad_name", later)));
        assertEquals("expired", startError(request("192.0.2.1", null, "example.test", System.currentTimeMillis() - 1)).split(":")[0]);
        ShadowVpnService.setPrepareResult(CONSENT);
        assertEquals("not_prepared", startError(request("192.0.2.1", null, "example.test", later)).split(":")[0]);
    }

    @Test
    public void startTunnelLeavesTheSettingsUnderTheTokenAndStartsTheService() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        JSONArray reply = answer(send(API + "startTunnel", new JSONArray().put(request("2001:db8::1", "192.0.2.2", "example.test", Long.MAX_VALUE))));
        assertEquals(1, reply.length());
        assertEquals(JSONObject.NULL, reply.get(0));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("tech.selbedor.nx_tunnel.action.START", started.getAction());
        assertEquals(NxDnsVpnService.class.getName(), started.getComponent().getClassName());
        PendingStart pending = (PendingStart) TunnelHub.pendingStarts.get(started.getIntExtra("tech.selbedor.nx_tunnel.extra.START_TOKEN", -1));
        assertEquals("2001:db8:0:0:0:0:0:1", pending.config.primaryDns.getHostAddress());
        assertEquals("192.0.2.2", pending.config.secondaryDns.getHostAddress());
        assertEquals("{ms} ms", pending.config.display.statusTemplate);
        assertEquals(5000L, pending.config.intervalMs);
        assertNull(pending.rejection);
    }

    @Test
    public void privateDnsComesFromAValidatedNonVpnNetworkOrIsTheDefault() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadowCm = shadowOf(cm);
        shadowCm.clearAllNetworks();
        JSONObject none = (JSONObject) answer(send(API + "readPrivateDns", null)).get(0);
        assertEquals(false, none.get("active"));
        assertEquals(JSONObject.NULL, none.get("serverName"));

        // A VPN and an unvalidated network come first, but the validated one is chosen.
        network(shadowCm, 100, 4, false, "vpn.example");
        network(shadowCm, 101, 0, false, "cell.example");
        network(shadowCm, 102, 1, true, "dot.example");
        JSONObject status = (JSONObject) answer(send(API + "readPrivateDns", null)).get(0);
        assertEquals("dot.example", status.get("serverName"));
        assertEquals(true, status.get("active"));
    }

    static void network(ShadowConnectivityManager shadowCm, int netId, int transport, boolean validated, String dnsName) {
        Network network = ShadowNetwork.newInstance(netId);
        shadowCm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(12);
        if (validated) shadowOf(caps).addCapability(16);
        shadowCm.setNetworkCapabilities(network, caps);
        LinkProperties props = new LinkProperties();
        props.setUsePrivateDns(true);
        props.setPrivateDnsServerName(dnsName);
        shadowCm.setLinkProperties(network, props);
    }

    JSONObject lastEvent() {
        Object[] sent = jni.sentToDart.get(jni.sentToDart.size() - 1);
        assertEquals(EVENTS, sent[0]);
        return ((JSONArray) JsonMessageCodec.INSTANCE.decode((ByteBuffer) sent[1])).optJSONObject(0);
    }

    @Test
    public void eventStreamSendsTheCurrentStateOnListenThenEachEventUntilCancel() throws Exception {
        assertEquals(JSONObject.NULL, answer(send(EVENTS, new JSONObject().put("method", "listen"))).get(0));
        JSONObject first = lastEvent();
        assertEquals("state", first.get("type"));
        assertEquals("STOPPED", first.getJSONObject("status").get("phase"));
        assertEquals("NONE", first.getJSONObject("status").get("reason"));

        int before = jni.sentToDart.size();
        TunnelHub.setState(new TunnelStatus(TunnelPhase.RUNNING, 10L, 20L, StopReason.NONE, true, null, "192.0.2.1", "192.0.2.2"));
        TunnelHub.emitEvent(new TunnelEvent("upstreamDown", TunnelHub.state, new StatsSnapshot(7, 1, 9, 5), 3L));
        // Events are delivered on the main thread.
        assertEquals(before, jni.sentToDart.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 2, jni.sentToDart.size());
        JSONObject down = lastEvent();
        assertEquals("upstreamDown", down.get("type"));
        assertEquals(3, down.getInt("generation"));
        assertEquals(9, down.getJSONObject("stats").getInt("maxMs"));
        assertEquals("RUNNING", down.getJSONObject("status").get("phase"));
        assertEquals("192.0.2.2", down.getJSONObject("status").get("secondaryDns"));

        send(EVENTS, new JSONObject().put("method", "cancel"));
        TunnelHub.setState(new TunnelStatus(TunnelPhase.STOPPED, null, null, StopReason.USER_ACTION, null, null, null, null, 246));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 2, jni.sentToDart.size());
    }
}
