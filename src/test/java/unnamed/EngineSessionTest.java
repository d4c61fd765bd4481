/*
 * Tests EngineSession under Robolectric: creating one sends the device locales to Dart on
 * flutter/localization, and the process-text channel answers with the text actions found through
 * the package manager.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.JsonMessageCodec.INSTANCE;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import io.flutter.embedding.engine.FlutterJNI;
import java.nio.ByteBuffer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineSessionTest {
    static EngineSession start() {
        return new EngineSession(RuntimeEnvironment.getApplication(), null, new ViewsController(), false, false);
    }

    @Test public void startSendsTheLocalesToDart() throws Exception {
        JSONObject call = null;
        // If several messages are sent on the channel, the last one is kept.
        for (Object[] sent : start().jni.sentToDart)
            if (sent[0].equals("flutter/localization")) call = (JSONObject) INSTANCE.decode((ByteBuffer) sent[1]);
        assertEquals("setLocale", call.get("method"));
        // Robolectric's default locale is en-US, sent as language, country, script and variant.
        assertEquals("[\"en\",\"US\",\"\",\"\"]", call.get("args").toString());
    }

    @Test public void packagePluginListsTheTextActions() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "dict";
        info.activityInfo.name = "dict.Lookup";
        info.nonLocalizedLabel = "Look up";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info);
        FlutterJNI jni = start().jni;
        int id = jni.dartSend("flutter/processtext", INSTANCE.encode(new JSONObject().put("method", "ProcessText.queryTextActions")));
        // The answer maps each activity's class name to its label.
        assertEquals("[{\"dict.Lookup\":\"Look up\"}]", INSTANCE.decode(jni.answer(id)).toString());
    }
}
