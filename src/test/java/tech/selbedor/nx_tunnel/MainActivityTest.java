/*
 * A Robolectric test that starts the activity and checks that the plugin is registered. It then
 * sends readPrivateDns through the engine's FlutterJNI as if from Dart and expects a one-element
 * answer, which is the success form rather than the three-element error list.
 */
package tech.selbedor.nx_tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterJNI;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.JsonMessageCodec;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startedEngineAnswersAHostCallFromDart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.engine.pluginRegistry.plugins.get(NxTunnelPlugin.class) instanceof NxTunnelPlugin);

        FlutterJNI jni = activity.engine.jni;
        int id = jni.dartSend("dev.flutter.pigeon.nx_tunnel.NxTunnelHostApi.readPrivateDns",
                JsonMessageCodec.INSTANCE.encode(new JSONArray().put((Object) null)));
        assertEquals(1, ((JSONArray) JsonMessageCodec.INSTANCE.decode(jni.answer(id))).length());
    }
}
