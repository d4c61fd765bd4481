/*
 * Connects the Flutter engine to the VPN service. When attached to the engine it registers itself
 * as the TunnelHostApi handler and opens an event channel, and when attached to an activity it
 * listens for activity results. requestVpnPermission shows the system consent dialog and suspends
 * until onActivityResult, or detaching from the activity, resumes the stored PendingResult.
 * startTunnel validates a request into a TunnelConfig, stores it in TunnelHub.pendingStarts under
 * a fresh token and starts NxDnsVpnService with that token. readPrivateDns reports the Private DNS
 * state of the underlying non-VPN network.
 */
package tech.selbedor.nx_tunnel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import unnamed.ActivityAttachment;
import unnamed.ActivityAttachmentImpl;
import unnamed.ActivityAwarePlugin;
import unnamed.ActivityResultHandler;
import unnamed.Checks;
import unnamed.CoroutineUtils;
import unnamed.DisplaySettings;
import unnamed.EngineBinding;
import unnamed.EnginePlugin;
import unnamed.EventCodec;
import unnamed.EventStreamHandler;
import unnamed.InvalidField;
import unnamed.Messenger;
import unnamed.PendingResult;
import unnamed.PendingStart;
import unnamed.PermissionCancel;
import unnamed.PluginError;
import unnamed.PrivateDnsStatus;
import unnamed.ProbeNames;
import unnamed.ResumeCallback;
import unnamed.ServiceStarter;
import unnamed.StreamChannel;
import unnamed.StringUtils;
import unnamed.TunnelConfig;
import unnamed.TunnelHostApi;
import unnamed.TunnelHostApiSetup;
import unnamed.TunnelHub;
import unnamed.TunnelRequest;
import unnamed.UnmatchedBranchException;
import unnamed.ValidConfig;

public final class NxTunnelPlugin implements EnginePlugin, ActivityAwarePlugin, ActivityResultHandler, TunnelHostApi {
    /**
     * Set on engine attach and cleared on detach; requireContext turns a null value into a
     * "detached" error.
     */
    public Context appContext;
    public ActivityAttachment activityBinding;
    public EventStreamHandler eventStream;

    /**
     * The one consent request in flight; a second request while it is set fails with "busy".
     */
    public PendingResult pendingPermission;

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 28280 is the request code of the VPN consent dialog.
        if (requestCode != 28280) return false;

        PendingResult pending = this.pendingPermission;
        // The result is consumed even with no request waiting, so other listeners never see this
        // code.
        if (pending == null) return true;
        this.pendingPermission = null;

        // The dialog's result code is not read; consent is checked again, and a null from prepare
        // means it was granted.
        Intent status = VpnService.prepare(requireContext());
        boolean isGranted = status == null;
        pending.resumeWith(isGranted);
        return true;
    }

    public final PrivateDnsStatus readPrivateDns() {
        // Private DNS link properties exist only from Android P; older versions get an empty
        // status.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return new PrivateDnsStatus();
        ConnectivityManager cm = requireContext().getSystemService(ConnectivityManager.class);

        // Use the active network only if it is a non-VPN network with internet access.
        Network network = null;
        // The active network is used only if it is a non-VPN network with internet access; while
        // the tunnel runs, the active network can be the VPN itself.
        Network active = cm.getActiveNetwork();
        if (active != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                network = active;
            }
        }

        if (network == null) {
            ArrayList<Network> external = new ArrayList<>();
            Network[] all = cm.getAllNetworks();

            for (Network candidate : all) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
                if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    external.add(candidate);
                }
            }

            // Prefer a validated network.
            for (Network n1 : external) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n1);
                if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    network = n1;
                    break;
                }
            }

            if (network == null) {
                // With no validated candidate, the first one that matches is taken; with none at
                // all, the status is empty.
                network = external.isEmpty() ? null : external.get(0);
            }
        }

        if (network == null) return new PrivateDnsStatus();
        LinkProperties props = cm.getLinkProperties(network);

        if (props == null) return new PrivateDnsStatus();
        // Reads both values from the chosen network's link properties; the server name is set only
        // in strict mode.
        boolean isActive = props.isPrivateDnsActive();
        String serverName = props.getPrivateDnsServerName();

        return new PrivateDnsStatus(serverName, isActive);
    }

    public final Object requestVpnPermission(ResumeCallback callback) {
        ActivityAttachment setter = this.activityBinding;
        if (setter == null) {
            throw new PluginError("no_activity", "No activity to show the VPN dialog.");
        }
        Activity activity = ((ActivityAttachmentImpl) setter).activity;
        if (activity == null) {
            throw new PluginError("no_activity", "No activity to show the VPN dialog.");
        }
        Intent intent = VpnService.prepare(activity);
        // Consent already granted: the call returns true without showing a dialog.
        if (intent == null) return Boolean.TRUE;

        if (this.pendingPermission != null) {
            throw new PluginError("busy", "The VPN dialog is already showing.");
        }

        // The caller's continuation is wrapped, registered as pending and given a PermissionCancel
        // for when the caller cancels before an answer.
        PendingResult hook = new PendingResult(1, CoroutineUtils.intercepted(callback));
        hook.prepareCancellation();
        this.pendingPermission = hook;
        hook.onCancel(new PermissionCancel(this, hook));

        try {
            activity.startActivityForResult(intent, 28280);
        } catch (ActivityNotFoundException ignored) {
            // With no activity to show the dialog, the request resolves false right away and the
            // slot is freed.
            this.pendingPermission = null;
            hook.resumeWith(Boolean.FALSE);
        }
        // Suspends the caller until resumeWith is called by onActivityResult, the catch above or
        // activity detachment.
        return hook.awaitResult();
    }

    public final void startTunnel(TunnelRequest initial) throws UnknownHostException {
        Context contextSlot = requireContext();
        DisplaySettings settings = new DisplaySettings(initial.channelName, initial.title, initial.statusTemplate, initial.runningTitle, initial.stopLabel, initial.revokedNotice, initial.expiredNotice, initial.languageTag);
        // Validation runs in order: primary address, then the secondary address only if given,
        // then the probe name; the first failure names its field.
        InetAddress primaryAddress = Checks.parseAddress(initial.primaryDns);

        Object validity;
        if (primaryAddress == null) {
            validity = new InvalidField("primaryDns");
        } else {
            InetAddress secondaryAddress = null;
            String secondaryDnsInput = initial.secondaryDns;
            boolean hasFallback = false;

            if (secondaryDnsInput != null) {
                // A blank secondary counts as absent; example: "  " yields a config with no
                // secondary server rather than an error.
                hasFallback = !StringUtils.isBlank(secondaryDnsInput);
            }

            if (hasFallback) {
                secondaryAddress = Checks.parseAddress(initial.secondaryDns);
                if (secondaryAddress == null) {
                    validity = new InvalidField("secondaryDns");
                } else {
                    if (!ProbeNames.isValid(initial.probeName)) {
                        validity = new InvalidField("probeName");
                    } else {
                        TunnelConfig valid = new TunnelConfig(primaryAddress, secondaryAddress, initial.intervalMs, initial.expiresAt, initial.probeName, initial.strict, settings);
                        validity = new ValidConfig(valid);
                    }
                }
            } else {
                if (!ProbeNames.isValid(initial.probeName)) {
                    validity = new InvalidField("probeName");
                } else {
                    TunnelConfig valid = new TunnelConfig(primaryAddress, secondaryAddress, initial.intervalMs, initial.expiresAt, initial.probeName, initial.strict, settings);
                    validity = new ValidConfig(valid);
                }
            }
        }

        if (validity instanceof ValidConfig) {
            ValidConfig ok = (ValidConfig) validity;

            // Consent and expiry are checked here too, so the caller gets a clear error instead of
            // a service that stops at once.
            Intent consent = VpnService.prepare(contextSlot);

            if (consent != null) {
                throw new PluginError("not_prepared", "The VPN permission is missing.");
            }

            TunnelConfig prepared = ok.config;
            long deadline = prepared.expiresAt;
            long now = System.currentTimeMillis();

            if (deadline <= now) {
                throw new PluginError("expired", "The plan has expired.");
            }

            // The service picks the settings up by this token.
            int tokenId = TunnelHub.tokenCounter.incrementAndGet();

            Integer keyedToken = Integer.valueOf(tokenId);
            PendingStart requestRecord = new PendingStart(prepared);
            TunnelHub.pendingStarts.put(keyedToken, requestRecord);

            Intent service = new Intent(contextSlot, NxDnsVpnService.class);
            Intent action = service.setAction("tech.selbedor.nx_tunnel.action.START");
            Intent data = action.putExtra("tech.selbedor.nx_tunnel.extra.START_TOKEN", tokenId);

            try {
                // From Android O a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceStarter.startForeground(contextSlot, data);
                } else {
                    contextSlot.startService(data);
                }
            } catch (RuntimeException exception) {
                // The parked settings are removed when the start throws, since no service will
                // take them.
                TunnelHub.pendingStarts.remove(Integer.valueOf(tokenId));
                Class implClass = exception.getClass();
                String errorTag = implClass.getSimpleName();
                throw new PluginError("start_failed", errorTag);
            }
            return;
        }

        if (validity instanceof InvalidField) {
            InvalidField invalid = (InvalidField) validity;
            throw new PluginError("invalid_config", "Invalid " + invalid.field + ".");
        }
        // Reached only if validation produced some other result type.
        throw new UnmatchedBranchException();
    }

    public final Context requireContext() {
        Context candidate = this.appContext;
        if (candidate == null) {
            throw new PluginError("detached", "The plugin is detached.");
        }
        return candidate;
    }

    @Override
    public final void onAttachedToEngine(EngineBinding bundle) {
        this.appContext = bundle.context;
        Messenger registry = bundle.messenger;
        // Registers this object as the host API handler on the engine's messenger.
        TunnelHostApiSetup.setUp(TunnelHostApi.Companion, registry, this);

        EventStreamHandler stream = new EventStreamHandler(17);
        EventStreamHandler wrapped = new EventStreamHandler(16, stream);

        StreamChannel channel = new StreamChannel(registry, "dev.flutter.pigeon.nx_tunnel.NxTunnelEventApi.events", EventCodec.instance);
        channel.setHandler(wrapped);
        // Kept so that onDetachedFromEngine can dispose of it.
        this.eventStream = stream;
    }

    @Override
    public final void onDetachedFromEngine(EngineBinding flutterPluginBinding) {
        Messenger messenger = flutterPluginBinding.messenger;
        // Passing null unregisters the host API handlers.
        TunnelHostApiSetup.setUp(TunnelHostApi.Companion, messenger, null);

        EventStreamHandler activeStream = this.eventStream;
        if (activeStream != null) {
            activeStream.dispose();
        }
        this.eventStream = null;
        this.appContext = null;
    }

    @Override
    public final void onAttachedToActivity(ActivityAttachment binding) {
        this.activityBinding = binding;
        ((ActivityAttachmentImpl) binding).resultListeners.add(this);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        ActivityAttachment previous = this.activityBinding;
        if (previous != null) {
            ((ActivityAttachmentImpl) previous).resultListeners.remove(this);
        }
        this.activityBinding = null;
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityAttachment binding) {
        this.activityBinding = binding;
        ((ActivityAttachmentImpl) binding).resultListeners.add(this);
    }

    @Override
    public final void onDetachedFromActivity() {
        ActivityAttachment binding = this.activityBinding;
        if (binding != null) {
            ((ActivityAttachmentImpl) binding).resultListeners.remove(this);
        }
        this.activityBinding = null;

        // A final detach resolves any waiting consent request as false, so its caller does not
        // wait forever.
        PendingResult abortedTask = this.pendingPermission;
        if (abortedTask != null) {
            this.pendingPermission = null;
            abortedTask.resumeWith(Boolean.FALSE);
        }
    }
}
