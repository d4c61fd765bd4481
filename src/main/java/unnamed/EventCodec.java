/*
 * Carries the tunnel plugin's messages as JSON. encode uses toJson to turn events, statuses,
 * statistics and private-DNS states into JSONObjects, which JsonMessageCodec then writes. decode
 * reads incoming JSON and turns the objects in a top-level array into TunnelRequests. The field
 * names here are the wire format that both sides must share.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The plugin's channel codec: JSON through JsonMessageCodec, with the plugin's types mapped to and
 * from JSON objects.
 */
public final class EventCodec implements ByteCodec {
    public static final EventCodec instance = new EventCodec();

    @Override
    public ByteBuffer encode(Object value) {
        return JsonMessageCodec.INSTANCE.encode(toJson(value));
    }

    /**
     * A list becomes a List whose JSON objects are TunnelRequests, since the only object a host
     * call's argument list carries is the request. Anything else is left as JSON.
     */
    @Override
    public Object decode(ByteBuffer message) {
        Object value = JsonMessageCodec.INSTANCE.decode(message);
        // Plain values and top-level objects are returned as decoded, without conversion.
        if (!(value instanceof JSONArray)) return value;
        JSONArray array = (JSONArray) value;
        ArrayList out = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            // Only direct items are converted, so a nested array's objects stay JSONObjects.
            // Example: [{"probeName":"x"}, 5] gives a list of a TunnelRequest and 5.
            out.add(item instanceof JSONObject ? request((JSONObject) item) : item);
        }
        return out;
    }

    public static TunnelRequest request(JSONObject o) {
        TunnelRequest r = new TunnelRequest();
        r.channelName = text(o, "channelName");
        r.title = text(o, "title");
        r.statusTemplate = text(o, "statusTemplate");
        r.runningTitle = text(o, "runningTitle");
        r.stopLabel = text(o, "stopLabel");
        r.revokedNotice = text(o, "revokedNotice");
        r.expiredNotice = text(o, "expiredNotice");
        r.languageTag = text(o, "languageTag");
        r.primaryDns = text(o, "primaryDns");
        r.secondaryDns = text(o, "secondaryDns");
        r.probeName = text(o, "probeName");
        // optLong and optBoolean give 0 and false for a missing field, so an absent intervalMs or
        // expiresAt reads as 0.
        r.intervalMs = o.optLong("intervalMs");
        r.expiresAt = o.optLong("expiresAt");
        r.strict = o.optBoolean("strict");
        return r;
    }

    /** A missing or null field stays null (optString would give "" or "null"). */
    public static String text(JSONObject o, String name) {
        // isNull is true both for an absent key and for an explicit JSON null.
        return o.isNull(name) ? null : o.optString(name);
    }

    public static Object toJson(Object value) {
        HashMap m = new HashMap();
        if (value instanceof TunnelEvent) {
            TunnelEvent e = (TunnelEvent) value;
            m.put("type", e.type);
            // Nested values go through toJson too, and a null status or stats falls to the last
            // branch and stays null.
            m.put("status", toJson(e.status));
            m.put("stats", toJson(e.stats));
            m.put("generation", e.generation);
        } else if (value instanceof TunnelStatus) {
            TunnelStatus s = (TunnelStatus) value;
            // Enums are sent as their names; phase must be set, while reason may be null.
            m.put("phase", s.phase.name());
            m.put("startedAt", s.startedAt);
            m.put("expiresAt", s.expiresAt);
            m.put("reason", s.reason == null ? null : s.reason.name());
            m.put("hasSecondary", s.hasSecondary);
            m.put("pingMs", s.pingMs);
            m.put("primaryDns", s.primaryDns);
            m.put("secondaryDns", s.secondaryDns);
        } else if (value instanceof StatsSnapshot) {
            StatsSnapshot s = (StatsSnapshot) value;
            m.put("latencyMs", s.latencyMs);
            m.put("minMs", s.minMs);
            m.put("maxMs", s.maxMs);
            m.put("avgMs", s.avgMs);
        } else if (value instanceof PrivateDnsStatus) {
            PrivateDnsStatus p = (PrivateDnsStatus) value;
            m.put("serverName", p.serverName);
            m.put("active", p.active);
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            // Lists become JSONArrays item by item, so any nested event, status or stats is
            // converted too.
            for (Object item : (List) value) array.put(toJson(item));
            return array;
        } else {
            // Anything else, such as strings, numbers, booleans or null, is returned unchanged.
            return value;
        }
        return new JSONObject(m);
    }
}
