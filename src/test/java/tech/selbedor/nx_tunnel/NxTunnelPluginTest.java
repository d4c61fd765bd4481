/*
 * Tests the plugin's host API and event channel by running MainActivity under Robolectric and
 * playing the Dart side through the engine's jni. Requests are JSON-encoded and sent on pigeon
 * channel names, and each answer comes back as a JSON array keyed by message id. VPN consent is
 * simulated through ShadowVpnService's prepare result: null means consent is already held, and an
 * Intent means a dialog must be shown first. setUp resets the shared hub state and the prepare
 * result before every test, so no test sees the tunnel phase or consent left by another.
 */
package tech.selbedor.nx_tunnel;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowVpnService.setPrepareResult;
import static unnamed.TunnelHub.*;

import android.content.Intent;
import android.net.*;
import io.flutter.embedding.engine.*;
import java.nio.*;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class NxTunnelPluginTest {
    /**
     * API is a prefix that a method name is appended to, so API + "startTunnel" gives
     * "dev.flutter.pigeon.nx_tunnel.NxTunnelHostApi.startTunnel".
     */
    static final String PIGEON = "dev.flutter.pigeon.nx_tunnel.NxTunnel", API = PIGEON + "HostApi.", EVENTS = PIGEON + "EventApi.events";
    /**
     * Only non-null matters: any Intent as the prepare result makes consent require a dialog, so
     * its contents are never read.
     */
    static final Intent CONSENT = new Intent();
    ActivityController<MainActivity> controller;
    FlutterJNI jni;
    /**
     * Long.MAX_VALUE keeps start requests from ever counting as expired until a test lowers this
     * field.
     */
    long expiresAt = Long.MAX_VALUE;

    @Before
    public void setUp() {
        // The shared state is set before the activity is built, so the plugin starts out seeing
        // STOPPED.
        state = status(TunnelPhase.STOPPED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        jni = controller.get().engine.jni;
        // A null prepare result means VPN consent is already held.
        setPrepareResult(null);
    }

    static TunnelStatus status(TunnelPhase phase) { return new TunnelStatus(phase, null, null, StopReason.NONE, null, null, null, null); }
    /**
     * The returned message id is what answer and jni.answered take.
     */
    int send(String channel, Object message) { return jni.dartSend(channel, JsonMessageCodec.INSTANCE.encode(message)); }
    /**
     * The first element holds the result or error code, and the later elements hold the details.
     */
    JSONArray answer(int id) { return (JSONArray) JsonMessageCodec.INSTANCE.decode(jni.answer(id)); }
    int askConsent() { return send(API + "requestVpnPermission", null); }

    void closeDialog(int result) {
        ShadowActivity activity = shadowOf(controller.get());
        // The consent dialog is the last activity started for a result, and this call hands the
        // given result code back to the activity.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, result, null);
    }

    /** The message of an [invalid_config, message, null] answer. */
    String invalid(int id) {
        JSONArray reply = answer(id);
        // Checks the code and the details in one assert: for example, ["invalid_config", "Invalid
        // primaryDns.", null] yields "invalid_config null".
        assertEquals("invalid_config null", reply.opt(0) + " " + reply.opt(2));
        return reply.optString(1);
    }

    int start(String primary, String secondary, String probe) {
        // Map.of rejects null values, so secondaryDns is put separately to allow a null secondary.
        Map<String, Object> request = new HashMap<>(Map.of("primaryDns", primary, "probeName", probe, "expiresAt", expiresAt));
        request.put("secondaryDns", secondary);
        // Pigeon arguments are a list, and the request is its only element.
        return send(API + "startTunnel", List.of(request));
    }

    @Test
    public void consentAtOnceOrThroughABusyDialogOrFalseWithoutActivity() {
        // With no dialog needed, consent is answered true at once.
        assertEquals(true, answer(askConsent()).opt(0));
        setPrepareResult(CONSENT);
        int granted = askConsent();
        // While the dialog is open, the first request stays unanswered and a second one is
        // answered "busy".
        assertFalse(jni.answered(granted));
        assertEquals("busy", answer(askConsent()).opt(0));
        setPrepareResult(null);
        closeDialog(RESULT_OK);
        assertEquals(true, answer(granted).opt(0));
        setPrepareResult(CONSENT);
        int refused = askConsent();
        closeDialog(RESULT_CANCELED);
        assertEquals(false, answer(refused).opt(0));
        int pending = askConsent();
        // Destroying the activity answers the pending request false, and later requests get
        // "no_activity".
        controller.pause().stop().destroy();
        assertEquals(false, answer(pending).opt(0));
        assertEquals("no_activity", answer(askConsent()).opt(0));
    }

    @Test
    public void startTunnelValidatesThenStartsTheServiceWithItsSettings() {
        // No name lookup; a blank secondary counts as none.
        assertEquals("Invalid primaryDns.", invalid(start("dns.example", "x", "bad_name")));
        assertEquals("Invalid secondaryDns.", invalid(start("10.0.0.1", "10.0.0.256", "bad_name")));
        assertEquals("Invalid probeName.", invalid(start("10.0.0.1", " ", "bad_name")));
        setPrepareResult(CONSENT);
        // Without consent the request is refused as "not_prepared" before any service is started.
        assertEquals("not_prepared", answer(start("10.0.0.1", null, "a.test")).opt(0));
        setPrepareResult(null);
        // Success is answered [null].
        assertEquals("[null]", answer(start("2001:db8::1", "10.0.0.2", "a.test")).toString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("tech.selbedor.nx_tunnel.action.START", started.getAction());
        // The service intent carries only a token, and the validated config is looked up in
        // pendingStarts by that token.
        TunnelConfig config = ((PendingStart) pendingStarts.get(started.getIntExtra("tech.selbedor.nx_tunnel.extra.START_TOKEN", 0))).config;
        // getHostAddress prints IPv6 in the uncompressed form.
        assertEquals("2001:db8:0:0:0:0:0:1", config.primaryDns.getHostAddress());
        assertEquals("10.0.0.2", config.secondaryDns.getHostAddress());
        // An expiry of 1 ms after the epoch is already in the past, so the request is answered
        // "expired".
        expiresAt = 1;
        assertEquals("expired", answer(start("10.0.0.1", null, "a.test")).opt(0));
    }

    ShadowConnectivityManager connectivity() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    }

    // Transport 4 is VPN; capability 12 is internet, 16 validated.
    void network(int transport, String dnsName, int... capabilities) {
        // 100 + transport gives each transport type its own network id.
        Network network = ShadowNetwork.newInstance(100 + transport);
        connectivity().addNetwork(network, null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        connectivity().setNetworkCapabilities(network, caps);
        LinkProperties props = new LinkProperties();
        // Every network gets private DNS, so only transport and capabilities decide which one is
        // reported.
        props.setUsePrivateDns(true);
        props.setPrivateDnsServerName(dnsName);
        connectivity().setLinkProperties(network, props);
    }

    String privateDns() {
        JSONObject status = answer(send(API + "readPrivateDns", null)).optJSONObject(0);
        // Yields, for example, "true dot.example".
        return status.opt("active") + " " + status.opt("serverName");
    }

    @Test
    public void privateDnsComesFromAValidatedNonVpnNetworkOrIsTheDefault() {
        connectivity().clearAllNetworks();
        // With no networks, the answer is inactive with a null server name.
        assertEquals("false null", privateDns());
        network(4, "vpn.example", 12, 16);
        network(0, "cell.example", 12);
        network(1, "dot.example", 12, 16);
        // The validated VPN network and the unvalidated cellular network are both passed over, so
        // the validated transport 1 network wins.
        assertEquals("true dot.example", privateDns());
    }

    String lastEvent() {
        // Element 0 of each sent message is the channel and element 1 is the encoded payload.
        Object[] sent = jni.sentToDart.get(jni.sentToDart.size() - 1);
        assertEquals(EVENTS, sent[0]);
        JSONObject event = ((JSONArray) JsonMessageCodec.INSTANCE.decode((ByteBuffer) sent[1])).optJSONObject(0);
        return event.opt("type") + " " + event.optJSONObject("status").opt("phase");
    }

    @Test
    public void eventStreamSendsTheStateOnListenThenEachNewStateUntilCancel() {
        send(EVENTS, Map.of("method", "listen"));
        // Listening sends the current state at once, with no looper idle needed.
        assertEquals("state STOPPED", lastEvent());
        setState(status(TunnelPhase.RUNNING));
        // Sent on the main thread.
        assertEquals("state STOPPED", lastEvent());
        ShadowLooper.idleMainLooper();
        assertEquals("state RUNNING", lastEvent());
        send(EVENTS, Map.of("method", "cancel"));
        // After cancel, state changes reach Dart no longer, so the last event stays RUNNING.
        setState(status(TunnelPhase.STOPPING));
        ShadowLooper.idleMainLooper();
        assertEquals("state RUNNING", lastEvent());
    }
}
