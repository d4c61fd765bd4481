package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Answers "flutter/processtext" while attached. The channel holds the messenger and the
 * PackageManager.
 */
public final class PackagePlugin implements EnginePlugin, MessageHandler {
    public final PairHolder channel;

    public PackagePlugin(PairHolder channel) {
        this.channel = channel;
    }

    @Override
    public void onAttachedToEngine(EngineBinding binding) {
        binding.messenger.setMessageHandler("flutter/processtext", this);
    }

    @Override
    public void onDetachedFromEngine(EngineBinding binding) {
        binding.messenger.setMessageHandler("flutter/processtext", null);
    }

    /**
     * queryTextActions is answered [{activity name: label}] for the activities that process
     * plain text; other methods get an empty answer.
     */
    @Override
    public void onMessage(ByteBuffer message, BinaryReply reply) {
        JSONObject call = (JSONObject) JsonMessageCodec.INSTANCE.decode(message);
        if (!call.optString("method").equals("ProcessText.queryTextActions")) {
            reply.reply(null);
            return;
        }
        PackageManager packages = (PackageManager) channel.second;
        Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        HashMap actions = new HashMap();
        for (ResolveInfo info : packages.queryIntentActivities(intent, 0)) {
            actions.put(info.activityInfo.name, info.loadLabel(packages).toString());
        }
        reply.reply(JsonMessageCodec.INSTANCE.encode(StreamChannel.listOf(actions)));
    }
}
