package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import io.flutter.embedding.engine.FlutterJNI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineSessionTest {
    final Application app = RuntimeEnvironment.getApplication();

    EngineSession start() {
        return new EngineSession(app, null, new ViewsController(), false, false);
    }

    @Test
    public void startSendsTheLocalesToDart() throws Exception {
        FlutterJNI jni = start().jni;
        JSONObject call = null;
        for (Object[] sent : jni.sentToDart) {
            if (sent[0].equals("flutter/localization")) call = (JSONObject) JsonMessageCodec.INSTANCE.decode((java.nio.ByteBuffer) sent[1]);
        }
        assertEquals("setLocale", call.getString("method"));
        assertEquals("[\"en\",\"US\",\"\",\"\"]", call.getJSONArray("args").toString());
    }

    @Test
    public void packagePluginListsTheTextActions() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.dict";
        info.activityInfo.name = "com.example.dict.Lookup";
        info.nonLocalizedLabel = "Look up";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info);

        FlutterJNI jni = start().jni;
        int id = jni.dartSend("flutter/processtext", JsonMessageCodec.INSTANCE.encode(new JSONObject().put("method", "ProcessText.queryTextActions")));
        JSONArray answer = (JSONArray) JsonMessageCodec.INSTANCE.decode(jni.answer(id));
        assertEquals("{\"com.example.dict.Lookup\":\"Look up\"}", answer.get(0).toString());
    }

    @Test
    public void registryAttachesPluginsOnceAndReattachesAfterConfigChange() {
        PluginConnections registry = start().pluginRegistry;
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Recorder plugin = new Recorder();
        registry.attachToActivity(activity);
        registry.add(plugin);
        registry.add(new Recorder());
        registry.detachFromActivityForConfigChanges();
        registry.attachToActivity(activity);
        registry.remove(Recorder.class);
        assertEquals("engine activity configDetach reattach detach engineDetach ", plugin.log.toString());
    }

    static final class Recorder implements EnginePlugin, ActivityAwarePlugin {
        final StringBuilder log = new StringBuilder();

        @Override public void onAttachedToEngine(EngineBinding b) { log.append("engine "); }
        @Override public void onDetachedFromEngine(EngineBinding b) { log.append("engineDetach "); }
        @Override public void onAttachedToActivity(ActivityAttachment b) { log.append("activity "); }
        @Override public void onDetachedFromActivityForConfigChanges() { log.append("configDetach "); }
        @Override public void onReattachedToActivityForConfigChanges(ActivityAttachment b) { log.append("reattach "); }
        @Override public void onDetachedFromActivity() { log.append("detach "); }
    }
}
