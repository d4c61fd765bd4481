package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The engine's plugin registry: attaches plugins to the engine and, while an activity is
 * attached, to the activity.
 */
public final class PluginConnections {
    public final EngineBinding binding;
    /**
     * Plugins by class: a class is registered once.
     */
    public final HashMap plugins = new HashMap();
    public ActivityAttachmentImpl attachment;
    /**
     * True between detaching for a config change and the next attachToActivity.
     */
    public boolean reattaching;

    public PluginConnections(Context context, EngineSession engine, EngineLoader loader) {
        this.binding = new EngineBinding(context, engine.binaryMessenger.messageHandler);
    }

    public void add(EnginePlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) return;
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(binding);
        // A plugin added while an activity is attached gets it at once.
        if (attachment != null && plugin instanceof ActivityAwarePlugin) {
            ((ActivityAwarePlugin) plugin).onAttachedToActivity(attachment);
        }
    }

    public void remove(Class pluginClass) {
        EnginePlugin plugin = (EnginePlugin) plugins.remove(pluginClass);
        if (plugin == null) return;
        if (attachment != null && plugin instanceof ActivityAwarePlugin) {
            ((ActivityAwarePlugin) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(binding);
    }

    public void attachToActivity(Activity activity) {
        attachment = new ActivityAttachmentImpl(activity);
        // After a config change the plugins are reattached rather than attached anew.
        tellActivityAware(reattaching ? 1 : 0);
        reattaching = false;
    }

    public void detachFromActivityForConfigChanges() {
        reattaching = true;
        tellActivityAware(2);
        attachment = null;
    }

    public void detachFromActivity() {
        tellActivityAware(3);
        attachment = null;
    }

    /**
     * Every result listener gets the result; true when one of them took it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (attachment == null) return false;
        boolean handled = false;
        for (Object listener : new ArrayList(attachment.resultListeners)) {
            handled |= ((ActivityResultHandler) listener).onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /**
     * event 0: attached, 1: reattached, 2: detached for config changes, 3: detached.
     */
    void tellActivityAware(int event) {
        for (Object plugin : new ArrayList(plugins.values())) {
            if (!(plugin instanceof ActivityAwarePlugin)) continue;
            ActivityAwarePlugin aware = (ActivityAwarePlugin) plugin;
            switch (event) {
                case 0: aware.onAttachedToActivity(attachment); break;
                case 1: aware.onReattachedToActivityForConfigChanges(attachment); break;
                case 2: aware.onDetachedFromActivityForConfigChanges(); break;
                default: aware.onDetachedFromActivity();
            }
        }
    }
}
