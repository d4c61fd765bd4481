// Stand-in for the native Flutter engine, which no registry serves: an in-memory engine that
// attaches, hands Dart's messages to the app and records what the app sends and answers, so that
// the tests and the example can play the Dart side.
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import unnamed.Messenger;

public final class FlutterJNI {
    public boolean attached;
    public Messenger handler;
    public Object lifecycleListener, viewsController, viewsController2, localizationPlugin, deferredComponentManager, settingsChannel;
    /** Each {String channel, ByteBuffer message, Integer replyId} that the app sent, in order. */
    public final List<Object[]> sentToDart = Collections.synchronizedList(new ArrayList<Object[]>());
    /** The app's answers by reply id; a null value is an empty answer. */
    public final HashMap<Integer, ByteBuffer> answers = new HashMap<>();
    public int nextReplyId = 1;

    public boolean isAttached() { return attached; }
    /**
     * Only the flag is set; Flutter's starts a native engine here, and nothing in this stub ever
     * clears the flag.
     */
    public void attachToNative() { attached = true; }
    public synchronized void setPlatformMessageHandler(Messenger handler) { this.handler = handler; }
    public void addEngineLifecycleListener(Object listener) { lifecycleListener = listener; }
    public void setPlatformViewsController(Object controller) { viewsController = controller; }
    public void setPlatformViewsController2(Object controller) { viewsController2 = controller; }
    public void setLocalizationPlugin(Object plugin) { localizationPlugin = plugin; }
    public void setDeferredComponentManager(Object manager) { deferredComponentManager = manager; }
    public void setSettingsChannel(Object channel) { settingsChannel = channel; }
    // Nothing is drawn, so the metrics are not kept.
    public void updateDisplayMetrics(int displayId, float width, float height, float density) { }

    /** App to Dart: recorded for Dart to read; replyId 0 means the app awaits no answer. */
    public void dispatchPlatformMessage(String channel, ByteBuffer message, int replyId) {
        // No attachment check: Flutter's drops a message sent while detached, but this records it
        // regardless.
        sentToDart.add(new Object[] {channel, message, replyId});
    }

    /** The app's answer to the Dart message under replyId; null is an empty answer. */
    public synchronized void invokePlatformMessageResponseCallback(int replyId, ByteBuffer reply) {
        // Flutter's hands the answer to the native engine; here it is kept for answer() and
        // answered().
        answers.put(replyId, reply);
    }

    /** Dart to app: the handler gets the message on this thread; returns the id of its answer. */
    public int dartSend(String channel, ByteBuffer message) {
        int replyId;
        Messenger target;
        synchronized (this) {
            replyId = nextReplyId++;
            target = handler;
        }
        target.handleMessageFromDart(channel, message, replyId);
        return replyId;
    }

    public synchronized ByteBuffer answer(int replyId) { return answers.get(replyId); }

    public synchronized boolean answered(int replyId) { return answers.containsKey(replyId); }

    /** Dart answers the app's message sentToDart[index]. */
    public void dartReply(int index, ByteBuffer reply) {
        Messenger target;
        synchronized (this) { target = handler; }
        target.handlePlatformMessageResponse((Integer) sentToDart.get(index)[2], reply);
    }
}
