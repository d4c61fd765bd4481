/*
 * Converts values to JSON text and back, leaving the text-to-byte step to StringMessageCodec. Null
 * maps to null in both directions. Values are first wrapped by JsonValues, and strings are quoted
 * so they encode as JSON string literals.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonMessageCodec implements ByteCodec {
    public static final JsonMessageCodec INSTANCE = new JsonMessageCodec();
    @Override
    public final ByteBuffer encode(Object value) {
        if (value == null) {
            return null;
        }
        Object wrapped = JsonValues.wrap(value);
        String textToEncode;
        if (wrapped instanceof String) {
            textToEncode = JSONObject.quote((String) wrapped);
        } else {
            textToEncode = wrapped.toString();
        }
        return StringMessageCodec.encodeString(textToEncode);
    }
    @Override
    public final Object decode(ByteBuffer encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            String jsonString = StringMessageCodec.decodeString(encoded);
            JSONTokener tokener = new JSONTokener(jsonString);
            Object result = tokener.nextValue();
            // Anything after the first JSON value is rejected, so an input like "1 2" throws
            // instead of yielding 1.
            if (!tokener.more()) {
                return result;
            }
            throw new IllegalArgumentException("Invalid JSON");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
