/*
 * Builds one embedding engine instance around a FlutterJNI handle and wires everything it needs
 * into that handle. It gives the session a process-wide increasing id and records it in a static
 * map. It then creates the binary messenger that receives platform messages and the set of message
 * channels built on it. If the JNI is not attached yet, the constructor initializes the loader,
 * then passes the platform-views controllers, localization plugin and settings channel to JNI
 * before attaching to native code. The renderer and plugin registry are built only after a
 * successful attach, and plugins are registered last, once the session is fully wired.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public final class EngineSession {
    /**
     * Id handed to the next session; it starts at 1 and increases by one per constructed session.
     */
    public static long nextId = 1L;
    /**
     * Maps each session's engineId, boxed as a Long key, to its session; the constructor adds the
     * entries.
     */
    public static final HashMap instances = new HashMap();
    public final MessageExecutor binaryMessenger;
    public final PluginConnections pluginRegistry;
    public final HashSet listeners;
    public final EngineComponent flutterLoader;
    public final FlutterJNI jni;

    public final ModeMessenger lifecycleChannel;
    public final SettingsMessenger settingsChannel;
    public final ModeMessenger keyEventChannel;
    public final InputMessenger textInputController;
    public final SystemMessenger systemChannel;

    public final ViewsController platformViewsController;
    public final SecondaryViewsController platformViewsControllerHolder;
    public final PairHolder platformViewsBridge;

    public final LocaleHandler localizationPlugin;
    public final PairHolder localizationChannel;
    public final IndexedMessenger navigationChannel;
    public final IndexedMessenger restorationChannel;
    public final IndexedMessenger mouseCursorChannel;
    public final SpellCheckMessenger spellCheckChannel;
    public final RestoreMessenger platformViews;
    public final PairHolder accessibilityChannel;

    public final long engineId;
    public final FlutterRenderer surfaceRenderer;
    public final EngineLifecycleHandler lifecycleListener;

    public EngineSession(Context context, FlutterJNI jni, ViewsController platformViewsController, boolean automaticallyRegisterPlugins, boolean waitForRestorationData) {
        this.listeners = new HashSet();
        this.lifecycleListener = new EngineLifecycleHandler(this);
        // Post-increment: the first session gets id 1 and leaves nextId at 2.
        long id = nextId++;
        this.engineId = id;
        // The session is put in the map before the rest of construction runs, so a later throw
        // leaves a partly built instance registered.
        instances.put(id, this);

        AssetManager assetManager;
        // Assets come from a fresh package context for this app's own package; if the lookup
        // fails, the given context's assets are used instead.
        try {
            assetManager = context.createPackageContext(context.getPackageName(), 0).getAssets();
        } catch (PackageManager.NameNotFoundException e) {
            assetManager = context.getAssets();
        }

        EngineComponent component = EngineComponent.instance();
        FlutterJNI jniInstance;
        // A caller-supplied JNI wrapper is reused as is; otherwise a new one is created.
        if (jni == null) {
            jniInstance = new FlutterJNI();
        } else {
            jniInstance = jni;
        }
        this.jni = jniInstance;
        MessageExecutor messenger = new MessageExecutor(jniInstance, assetManager, id);
        this.binaryMessenger = messenger;

        // The platform message handler is installed before the JNI is attached to native code.
        jniInstance.setPlatformMessageHandler(messenger.messageHandler);

        this.flutterLoader = new EngineComponent(messenger, jniInstance);
        new ComponentChannel(messenger);
        this.systemChannel = new SystemMessenger(messenger);
        // This bridge is kept local and handed to the LocaleHandler created further down.
        PairHolder localizationBridge = new PairHolder(messenger, 12);

        this.textInputController = new InputMessenger(messenger, 20);
        this.keyEventChannel = new ModeMessenger(messenger, 1);
        this.lifecycleChannel = new ModeMessenger(messenger, 0);
        this.localizationChannel = new PairHolder(messenger, 19);
        // Held only locally and wrapped in the PackagePlugin that is added as the constructor's
        // last step.
        PairHolder packageManagerChannel = new PairHolder(messenger, context.getPackageManager());
        this.platformViews = new RestoreMessenger(messenger, waitForRestorationData);
        this.navigationChannel = new IndexedMessenger(messenger, 8);
        this.restorationChannel = new IndexedMessenger(messenger, 10);
        this.settingsChannel = new SettingsMessenger(messenger);
        this.mouseCursorChannel = new IndexedMessenger(messenger, 14);
        this.spellCheckChannel = new SpellCheckMessenger(messenger);
        this.accessibilityChannel = new PairHolder(messenger, 24);
        this.localizationPlugin = new LocaleHandler(context, localizationBridge);

        EngineLoader flutterLoader = component.loader;

        // Loader initialization runs only while the JNI is detached, so a reused JNI that is
        // already attached skips it.
        if (!jniInstance.isAttached()) {
            flutterLoader.startInitialization(context.getApplicationContext());
            flutterLoader.ensureInitialized(context, null);
        }

        // The second views controller shares the given controller's registry and gets the same
        // JNI; the given controller must be non-null.
        SecondaryViewsController platformViewsControllerWrapper = new SecondaryViewsController();
        platformViewsControllerWrapper.registry = platformViewsController.registry;
        this.platformViewsController = platformViewsController;
        platformViewsControllerWrapper.jni = jniInstance;
        this.platformViewsControllerHolder = platformViewsControllerWrapper;

        platformViewsController.jni = jniInstance;
        jniInstance.addEngineLifecycleListener(lifecycleListener);
        jniInstance.setPlatformViewsController(platformViewsController);
        jniInstance.setPlatformViewsController2(platformViewsControllerWrapper);
        jniInstance.setLocalizationPlugin(this.localizationPlugin);

        jniInstance.setDeferredComponentManager(null);

        jniInstance.setSettingsChannel(settingsChannel);

        // Attach only when not yet attached, then check again so that a failed attach stops
        // construction.
        if (!jniInstance.isAttached()) {
            jniInstance.attachToNative();
            if (!jniInstance.isAttached()) {
                // If Errors.fail returns normally, throw null raises a NullPointerException, so
                // construction never goes on with a detached JNI.
                Errors.fail("FlutterEngine failed to attach to its native Object reference.");
                throw null;
            }
        }

        // The renderer is created only after the JNI is known to be attached.
        this.surfaceRenderer = new FlutterRenderer(jniInstance);

        // Pairs both platform-views controllers as first and second.
        PairHolder platformViewsBridge = new PairHolder(20, false);
        platformViewsBridge.first = platformViewsController;
        platformViewsBridge.second = platformViewsControllerWrapper;
        this.platformViewsBridge = platformViewsBridge;

        Context appContext = context.getApplicationContext();
        this.pluginRegistry = new PluginConnections(appContext, this, flutterLoader);

        // Applies the configuration that is current at construction time to the locale handler.
        this.localizationPlugin.applyConfiguration(context.getResources().getConfiguration());

        // Generated plugins are registered only on request; requireNonNull throws if the loader
        // has no settings.
        if (automaticallyRegisterPlugins) {
            Objects.requireNonNull(flutterLoader.settings);
            Helpers.registerGeneratedPlugins(this);
        }

        Helpers.attachToContext(context, this);
        // The package plugin is added after generated plugins and after attachToContext.
        this.pluginRegistry.add(new PackagePlugin(packageManagerChannel));
    }
}
