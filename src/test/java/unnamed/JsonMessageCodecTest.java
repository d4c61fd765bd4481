/*
 * Tests JsonMessageCodec: values round trip unchanged, a bare string is encoded as quoted JSON
 * text, and trailing content after a value is rejected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonMessageCodecTest {
    final JsonMessageCodec codec = JsonMessageCodec.INSTANCE;

    @Test
    public void roundTripAndBareStringQuoted() throws Exception {
        JSONObject value = new JSONObject("{\"a\":[1,\"x\",null,true]}");
        assertEquals(value.toString(), codec.decode(codec.encode(value)).toString());
        // Seen as raw text, the encoded string keeps its JSON quotes.
        assertEquals("\"hi\"", StringMessageCodec.decodeString(codec.encode("hi")));
        assertEquals("hi", codec.decode(codec.encode("hi")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void trailingContentRejected() {
        // "1 2" begins with a valid value but has a second token after it.
        codec.decode(StringMessageCodec.encodeString("1 2"));
    }
}
