/*
 * Hosts the app's engine. onCreate builds an EngineSession and attaches this activity to its
 * plugin registry, and onActivityResult hands every result on to that registry. onDestroy detaches
 * the plugins again. The other callbacks rely on onCreate having run first, since engine is only
 * set there.
 */
package tech.selbedor.nx_tunnel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.EngineSession;
import unnamed.ViewsController;

/**
 * The launcher: builds the app's engine with its plugins and attaches itself to them, so that
 * they can show dialogs and get their results.
 */
public final class MainActivity extends Activity {
    public EngineSession engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineSession(this, null, new ViewsController(), true, false);
        engine.pluginRegistry.attachToActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        engine.pluginRegistry.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Plugins are detached before super.onDestroy, while the activity is still whole.
        engine.pluginRegistry.detachFromActivity();
        super.onDestroy();
    }
}
