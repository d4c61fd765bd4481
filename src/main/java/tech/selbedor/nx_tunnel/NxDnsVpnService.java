/*
 * Runs the DNS tunnel as an Android VPN foreground service. A START intent carries a token that is
 * traded for settings in TunnelHub.pendingStarts; the settings are checked, turned into a VPN
 * interface by establishTunnel and handed to a new TunnelSession, which replaces any existing one.
 * Progress is published through TunnelHub.setState as STARTING, RUNNING, STOPPING and STOPPED.
 * Main-looper handler callbacks drive the expiry check, the delayed status task and reconnects,
 * while a NetworkMonitor calls back into onNetworkChanged and onNetworkAvailability. stopTunnel
 * does the teardown and, guarded by stopRequested, runs at most once until the next START clears
 * that flag.
 */
package tech.selbedor.nx_tunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import unnamed.ApiCompat;
import unnamed.AvailabilityReference;
import unnamed.CancellableTask;
import unnamed.ChannelCompat;
import unnamed.Checks;
import unnamed.CoroutineUtils;
import unnamed.DefaultProvider;
import unnamed.DispatcherHolder;
import unnamed.DisplaySettings;
import unnamed.HandlerPoster;
import unnamed.LaunchedTask;
import unnamed.MonitorCallback;
import unnamed.NetworkChangeReference;
import unnamed.NetworkMonitor;
import unnamed.NetworkTracker;
import unnamed.PendingStart;
import unnamed.ProtectCallback;
import unnamed.RetryAction;
import unnamed.RetryGate;
import unnamed.Scopes;
import unnamed.ServiceHelper;
import unnamed.ServiceLoop;
import unnamed.ServiceRunnable;
import unnamed.ServiceTask;
import unnamed.SessionBlock;
import unnamed.SessionListener;
import unnamed.SessionRunner;
import unnamed.StartMode;
import unnamed.StatsSnapshot;
import unnamed.StopAction;
import unnamed.StopReason;
import unnamed.StringUtils;
import unnamed.SupervisorTask;
import unnamed.TaskScope;
import unnamed.TunnelConfig;
import unnamed.TunnelEvent;
import unnamed.TunnelHub;
import unnamed.TunnelPhase;
import unnamed.TunnelSession;
import unnamed.TunnelStats;
import unnamed.TunnelStatus;
import unnamed.UpstreamStats;

public final class NxDnsVpnService extends VpnService {
    // Used when a start arrives without settings and no session is active.
    public static final DisplaySettings DEFAULT_SETTINGS = new DisplaySettings("nxping", "nxping", "", "nxping", "", "", "", "und");
    /**
     * Queue that onRevoke and the STOP action post a StopAction to instead of stopping inline; it
     * posts through the main-looper handler.
     */
    public final ServiceHelper actionQueue;
    public final ServiceTask statusTask;
    public final TaskScope scope;
    public NetworkMonitor networkMonitor;
    /**
     * The live session, or null when no tunnel is up; the status, retry and notification paths
     * return early on null.
     */
    public TunnelSession tunnel;
    public ServiceHelper notification;
    /**
     * Settings of the running session. A start without settings keeps it, so the notification
     * keeps its display text. stopTunnel reads it for the revoke or expiry notice and clears it
     * afterwards.
     */
    public TunnelConfig activeSession;
    /**
     * Replaced on every successful start; its warning flag follows network availability.
     */
    public TunnelStats tunnelStats;

    public final ProtectCallback socketProtector;
    /**
     * Latest start id; stopSelf(lastStartId) in stopTunnel does nothing if a newer start has
     * arrived since, so a late stop cannot end a newer start.
     */
    public int lastStartId;
    public final Handler handler;
    public static long lastUptime;
    /**
     * Set by the first stopTunnel call so that repeated stop paths do nothing; each START clears
     * it again.
     */
    public boolean stopRequested;
    /**
     * Service-wide loop launched once per running period; stopTunnel cancels and nulls it so the
     * next start launches a fresh one.
     */
    public LaunchedTask pendingJob;
    /**
     * Reconnect gate read by retryTunnel and reportUpstreamDown; a fresh gate is created on each
     * successful start.
     */
    public RetryGate retryState;

    /**
     * Both runnables are removed from the handler by stopTunnel, so neither fires after a stop.
     */
    public final ServiceRunnable reconnectTask;
    public final ServiceRunnable expiryCheckTask;

    public NxDnsVpnService() {
        // Every handler-posted task of this service runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.actionQueue = new ServiceHelper(new DefaultProvider(1), new HandlerPoster(this.handler), 13, false);
        SupervisorTask supervisor = new SupervisorTask();
        // Supervisor scope on the main immediate dispatcher; it holds pendingJob and is cancelled
        // in onDestroy.
        this.scope = Scopes.scopeOf(Scopes.plus(supervisor, DispatcherHolder.main.immediate));
        this.tunnelStats = new TunnelStats();
        this.retryState = new RetryGate(new DefaultProvider(2));
        this.reconnectTask = new ServiceRunnable(this, 0);
        this.expiryCheckTask = new ServiceRunnable(this, 1);
        this.statusTask = new ServiceTask(2, this);
        this.socketProtector = new ProtectCallback(22, this);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because it needs the service as a ready
        // Context.
        this.notification = new ServiceHelper(this);
        // The monitor receives references to onNetworkChanged and onNetworkAvailability, which it
        // calls when the underlying network changes or its availability flips.
        this.networkMonitor = new NetworkMonitor(this, new NetworkChangeReference(0, this, NxDnsVpnService.class, "onNetworkChanged", "onNetworkChanged()V", 0, 0, 0), new AvailabilityReference(1, this, NxDnsVpnService.class, "onNetworkAvailability", "onNetworkAvailability(Z)V", 0, 0, 1));
        // Published so other code can reach the running service; onDestroy clears it only if it
        // still points here.
        TunnelHub.service = this;
    }

    @Override
    public final void onRevoke() {
        // The system has taken the VPN away; the stop goes through the action queue like a user
        // stop.
        StopAction op = new StopAction(2, this, StopReason.REVOKED);
        this.actionQueue.post(op);
    }

    @Override
    public final void onDestroy() {
        // Stops when a tunnel exists, or when the hub still reports a phase other than STOPPED
        // without one, so the published state never outlives the service.
        if (this.tunnel == null) {
            if (TunnelHub.state.phase != TunnelPhase.STOPPED) {
                stopTunnel(StopReason.ERROR);
            }
        } else {
            stopTunnel(StopReason.ERROR);
        }
        Scopes.cancel(this.scope);
        // Clears the reference only if no newer service instance has replaced it.
        if (TunnelHub.service == this) {
            TunnelHub.service = null;
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before any branch, so every stopTunnel in this call stops with the newest id.
        this.lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        boolean handled = true;
        if (action != null) {
            switch (action) {
                case "tech.selbedor.nx_tunnel.action.START": {
                    int token = intent.getIntExtra("tech.selbedor.nx_tunnel.extra.START_TOKEN", -1);
                    // Tokens are single use; a missing extra (-1) or an unknown token yields no
                    // pending start and so no config.
                    PendingStart pending = (PendingStart) TunnelHub.pendingStarts.remove(Integer.valueOf(token));
                    // Cleared before the checks below so that a failed start can still run
                    // stopTunnel, even after an earlier stop.
                    this.stopRequested = false;
                    TunnelConfig config = pending != null ? pending.config : null;
                    // Display text comes from the new config, then from the running session, then
                    // from DEFAULT_SETTINGS.
                    DisplaySettings displaySettings;
                    if (config != null) {
                        displaySettings = config.display;
                    } else if (this.activeSession != null) {
                        displaySettings = this.activeSession.display;
                    } else {
                        displaySettings = DEFAULT_SETTINGS;
                    }

                    ServiceHelper notification = this.notification;
                    if (notification == null) {
                        Checks.throwUninitialized("notification");
                        throw null;
                    }
                    NotificationManager manager = notification.manager;
                    // Notification channels exist only from Android O; the channel is created
                    // silent, without badge, sound or vibration.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ChannelCompat.prepare();
                        NotificationChannel channel = ChannelCompat.create(displaySettings.channelName);
                        ChannelCompat.disableBadge(channel);
                        ChannelCompat.disableSound(channel);
                        ChannelCompat.disableVibration(channel);
                        manager.createNotificationChannel(channel);
                    }
                    Notification androidNotification = notification.buildNotification(displaySettings, null, false);
                    boolean success = false;
                    try {
                        // Foreground promotion comes before every check, so each later failure
                        // path runs stopTunnel on an already-foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            ApiCompat.startForegroundTyped(this, androidNotification);
                        } else {
                            startForeground(28280, androidNotification);
                        }
                        success = true;
                    } catch (Exception e) {
                        String name = e.getClass().getName();
                        Log.w("NxTunnel", "startForeground refused: " + name);
                    }

                    // If promotion fails, the start is abandoned as an error.
                    if (!success) {
                        StopReason stopReason = StopReason.ERROR;
                        stopTunnel(stopReason);
                        return START_NOT_STICKY;
                    }

                    // Without settings, a running tunnel is left alone and only its notification
                    // is refreshed; with no tunnel the service stops.
                    if (config == null) {
                        Log.w("NxTunnel", "start without settings");
                        if (this.tunnel == null) {
                            StopReason stopReason = StopReason.ERROR;
                            stopTunnel(stopReason);
                        } else {
                            updateNotification();
                        }
                        return START_NOT_STICKY;
                    }

                    // A rejection reason stored with the pending start is used as the stop reason,
                    // unless a tunnel is already running.
                    StopReason denied = pending.rejection;
                    if (denied != null) {
                        if (this.tunnel == null) {
                            stopTunnel(denied);
                        } else {
                            updateNotification();
                        }
                        return START_NOT_STICKY;
                    }

                    ServiceHelper activeNotification = this.notification;
                    if (activeNotification == null) {
                        Checks.throwUninitialized("notification");
                        throw null;
                    }
                    activeNotification.manager.cancel(28281);

                    // Consent is checked again here because it can be withdrawn between the
                    // plugin's check and this start.
                    Intent consent = VpnService.prepare(this);
                    if (consent != null) {
                        Log.w("NxTunnel", "start without VPN consent");
                        StopReason stopReason = StopReason.ERROR;
                        stopTunnel(stopReason);
                        return START_NOT_STICKY;
                    }

                    long expires = config.expiresAt;
                    long current = System.currentTimeMillis();
                    // An expired config never starts; example: expiresAt one millisecond before
                    // now stops with EXPIRED.
                    if (expires <= current) {
                        StopReason stopReason = StopReason.EXPIRED;
                        stopTunnel(stopReason);
                        return START_NOT_STICKY;
                    }

                    TunnelSession existingTunnel = this.tunnel;
                    // Replacing a tunnel that is already RUNNING counts as a reconnect: STARTING
                    // is not published and the original startedAt is kept.
                    boolean reconnectInProgress = existingTunnel != null && TunnelHub.state.phase == TunnelPhase.RUNNING;
                    if (!reconnectInProgress) {
                        TunnelPhase startingPhase = TunnelPhase.STARTING;
                        TunnelStatus phase = CoroutineUtils.statusOf(config, startingPhase, null);
                        TunnelHub.setState(phase);
                    }

                    ParcelFileDescriptor establishedTunnel = null;
                    try {
                        // A null result from establishTunnel and an exception both end in an ERROR
                        // stop.
                        establishedTunnel = establishTunnel(config);
                    } catch (Exception e) {
                        String name = e.getClass().getSimpleName();
                        Log.w("NxTunnel", "establish failed: " + name);
                    }

                    if (establishedTunnel == null) {
                        StopReason stopReason = StopReason.ERROR;
                        stopTunnel(stopReason);
                        return START_NOT_STICKY;
                    }

                    TunnelSession newTunnel = null;
                    boolean sessionStarted = false;
                    try {
                        SessionListener handler2 = new SessionListener(2, this);
                        // The new session is built before the old one is closed, so a failure here
                        // leaves the old tunnel running until stopTunnel closes it.
                        newTunnel = new TunnelSession(this, config, establishedTunnel, this.socketProtector, handler2);
                        sessionStarted = true;
                    } catch (Exception e) {
                        String name = e.getClass().getSimpleName();
                        Log.w("NxTunnel", "session failed: " + name);
                        try {
                            // No session owns the interface after a failure, so it is closed here.
                            establishedTunnel.close();
                        } catch (IOException ignored) {
                        }
                    }

                    if (!sessionStarted) {
                        StopReason stopReason = StopReason.ERROR;
                        stopTunnel(stopReason);
                        return START_NOT_STICKY;
                    }

                    if (existingTunnel != null) {
                        // The old session is closed only after its replacement exists.
                        existingTunnel.close();
                    }

                    // Per-session state is reset: the settings, fresh stats, a fresh retry gate
                    // and no pending reconnect from the old session.
                    this.stopRequested = false;
                    this.activeSession = config;
                    this.tunnelStats = new TunnelStats();
                    this.handler.removeCallbacks(this.reconnectTask);
                    DefaultProvider writeOps = new DefaultProvider(2);
                    this.retryState = new RetryGate(writeOps);

                    // The session's run loop is launched in the session's own scope before the
                    // tunnel is published in this.tunnel.
                    CoroutineUtils.launch(newTunnel.scope, StartMode.ATOMIC, new SessionRunner(newTunnel, null), 1);
                    this.tunnel = newTunnel;

                    // Example: on a reconnect that started at T, the RUNNING status keeps
                    // startedAt T; on a first start it is now.
                    Long phaseStartedAt = reconnectInProgress ? TunnelHub.state.startedAt : Long.valueOf(System.currentTimeMillis());
                    TunnelStatus runningPhase = CoroutineUtils.statusOf(config, TunnelPhase.RUNNING, phaseStartedAt);
                    TunnelHub.setState(runningPhase);
                    Log.i("NxTunnel", "phase running");

                    // Must follow the assignment of activeSession, because scheduleExpiryCheck
                    // returns at once when it is null.
                    scheduleExpiryCheck();

                    NetworkMonitor monitor = this.networkMonitor;
                    if (monitor == null) {
                        Checks.throwUninitialized("networkMonitor");
                        throw null;
                    }
                    // Registers only once per running period; a fresh tracker is created and
                    // awaitingFirst marks that no network has been reported yet.
                    if (!monitor.registered) {
                        monitor.tracker = new NetworkTracker();
                        monitor.awaitingFirst = true;
                        // Internet-capable networks that are not VPNs.
                        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
                        ConnectivityManager connectivity = monitor.connectivity;
                        MonitorCallback callback = monitor.callback;
                        try {
                            // Android S and later use the best-matching callback; O and later pass
                            // the monitor's handler; older versions use the default form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                connectivity.registerBestMatchingNetworkCallback(request, callback, monitor.callbackHandler);
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                connectivity.requestNetwork(request, callback, monitor.callbackHandler);
                            } else {
                                connectivity.requestNetwork(request, callback);
                            }
                            // Set only on success, so a registration that throws is tried again on
                            // the next start.
                            monitor.registered = true;
                        } catch (RuntimeException ignored) {
                        }
                    }

                    Handler statusHandler = this.handler;
                    ServiceTask statusRunnable = this.statusTask;
                    // The status task is re-armed to fire 5 seconds after this start; any earlier
                    // posting is dropped first.
                    statusHandler.removeCallbacks(statusRunnable);
                    statusHandler.postDelayed(statusRunnable, 5000L);

                    // The service loop is started once and reused across reconnects until
                    // stopTunnel cancels it.
                    if (this.pendingJob == null) {
                        LaunchedTask loopJob = CoroutineUtils.launch(this.scope, null, new ServiceLoop(this, null, 1), 3);
                        this.pendingJob = loopJob;
                    }

                    // Replaces the placeholder notification shown at promotion with the session's
                    // own text.
                    updateNotification();
                    // After being killed, the service is not restarted with a null intent.
                    return START_NOT_STICKY;
                }
                case "tech.selbedor.nx_tunnel.action.STOP": {
                    TunnelSession existingTunnel = this.tunnel;
                    // With a tunnel, the stop goes through the queue with USER_ACTION; without
                    // one, nothing is left to tear down, so the service just stops.
                    if (existingTunnel != null) {
                        StopReason sessionReason = StopReason.USER_ACTION;
                        StopAction op = new StopAction(2, this, sessionReason);
                        this.actionQueue.post(op);
                    } else {
                        stopSelf();
                    }
                    return START_NOT_STICKY;
                }
            }
        }

        // A null intent or an unknown action keeps the service only while a tunnel exists.
        TunnelSession existingTunnel = this.tunnel;
        if (existingTunnel == null) {
            handled = false;
        }
        if (!handled) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public final void stopTunnel(StopReason withReason) {
        if (this.stopRequested) return;
        this.stopRequested = true;

        // STOPPING is published only when there is something to stop; it copies every field of the
        // current status except the phase.
        boolean phaseRunning = this.tunnel != null || TunnelHub.state.phase != TunnelPhase.STOPPED;
        if (phaseRunning) {
            TunnelPhase stoppingPhase = TunnelPhase.STOPPING;
            TunnelStatus hub = TunnelHub.state;
            TunnelStatus state = new TunnelStatus(stoppingPhase, hub.startedAt, hub.expiresAt, hub.reason, hub.hasSecondary, hub.pingMs, hub.primaryDns, hub.secondaryDns);
            TunnelHub.setState(state);
        }

        // All three handler tasks are removed first, so none of them can restart work during
        // teardown.
        this.handler.removeCallbacks(this.expiryCheckTask);
        this.handler.removeCallbacks(this.statusTask);
        this.handler.removeCallbacks(this.reconnectTask);

        CancellableTask pending = this.pendingJob;
        if (pending != null) {
            pending.cancel(null);
        }
        this.pendingJob = null;

        NetworkMonitor network = this.networkMonitor;
        if (network == null) {
            Checks.throwUninitialized("networkMonitor");
            throw null;
        }
        // The flag is cleared before unregistering, so repeated calls do not try again;
        // IllegalArgumentException is what unregisterNetworkCallback throws for a callback it does
        // not know.
        if (network.registered) {
            network.registered = false;
            try {
                ConnectivityManager connectivity = network.connectivity;
                MonitorCallback connectivityCallback = network.callback;
                connectivity.unregisterNetworkCallback(connectivityCallback);
            } catch (IllegalArgumentException ignored) {
            }
        }

        TunnelSession visual = this.tunnel;
        if (visual != null) {
            visual.close();
        }
        tunnel = null;

        // Removes the foreground notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);

        TunnelConfig disconnectSession = this.activeSession;
        // Only REVOKED and EXPIRED show a notice, using the session's text; other reasons show
        // none. The session must still be set at this point.
        if (disconnectSession != null) {
            DisplaySettings reference = disconnectSession.display;
            switch (withReason) {
                case REVOKED:
                    ServiceHelper reference2 = this.notification;
                    if (reference2 == null) {
                        Checks.throwUninitialized("notification");
                        throw null;
                    }
                    reference2.showNotice(reference.revokedNotice);
                    break;
                case EXPIRED:
                    ServiceHelper reference3 = this.notification;
                    if (reference3 == null) {
                        Checks.throwUninitialized("notification");
                        throw null;
                    }
                    reference3.showNotice(reference.expiredNotice);
                    break;
            }
        }
        activeSession = null;

        TunnelPhase wrappedPhase = TunnelPhase.STOPPED;
        // The final status carries only the phase and the reason; timing, ping and DNS fields are
        // null.
        TunnelStatus endState = new TunnelStatus(wrappedPhase, null, null, withReason, null, null, null, null, 246);
        TunnelHub.setState(endState);
        Log.i("NxTunnel", "phase stopped: " + withReason);
        // Stops the service only if no newer start arrived after lastStartId.
        stopSelf(lastStartId);
    }

    public final void scheduleExpiryCheck() {
        TunnelConfig currentSession = this.activeSession;
        if (currentSession == null) return;

        Handler h = this.handler;
        ServiceRunnable runnable = this.expiryCheckTask;
        h.removeCallbacks(runnable);

        // Check again at expiry, but at least once an hour.
        long expiryTime = currentSession.expiresAt;
        long currentTime = System.currentTimeMillis();
        // Example: expiry 2 hours away gives 7,200,000 ms, capped to 3,600,000; an expiry already
        // passed gives 0, which runs the check at once.
        long delayInterval = expiryTime - currentTime;
        if (delayInterval < 0L) {
            delayInterval = 0L;
        } else if (delayInterval > 3600000L) {
            delayInterval = 3600000L;
        }

        // postAtTime takes an uptime base, so the wall-clock delay is added to uptimeMillis;
        // uptime does not advance in deep sleep.
        long uptime = SystemClock.uptimeMillis();
        h.postAtTime(runnable, uptime + delayInterval);
    }

    public static final void reportUpstreamDown(NxDnsVpnService service, TunnelSession sender) {
        TunnelStatus current = TunnelHub.state;

        // The event carries the current status, the sender's latency figures and the current retry
        // generation; retryTunnel later compares that generation with the gate.
        UpstreamStats measuredStats = sender.pinger.snapshot();
        StatsSnapshot snapshot = new StatsSnapshot(measuredStats.latencyMs, measuredStats.minMs, measuredStats.maxMs, measuredStats.avgMs);

        Long generation = service.retryState.generation;
        TunnelEvent event = new TunnelEvent("upstreamDown", current, snapshot, generation);
        TunnelHub.emitEvent(event);
    }

    /**
     * Starts a reconnect only while a tunnel exists and the gate is armed. A call without a
     * generation must wait until earliestRetry, and a call with one must match the gate's current
     * generation. Example: generation 4 arriving while the gate is at 5 is ignored.
     */
    public final void retryTunnel(Long expectedGeneration) {
        TunnelSession t = this.tunnel;
        if (t == null) return;

        RetryGate retryGate = this.retryState;
        long now = SystemClock.elapsedRealtime();
        boolean gateOpen = false;
        if (retryGate.armed) {
            if (expectedGeneration == null && now < retryGate.earliestRetry) {
                return;
            }
            if (expectedGeneration != null) {
                long active = retryGate.generation;
                long received = expectedGeneration.longValue();
                if (received != active) return;
            }
            gateOpen = true;
        }
        if (!gateOpen) return;

        // Disarms the gate so that a second call cannot start another reconnect, marks it running
        // and sets nextAllowed 10 seconds ahead.
        retryGate.armed = false;
        retryGate.running = true;
        retryGate.nextAllowed = now + 10000L;

        Handler h = this.handler;
        ServiceRunnable runnable = this.reconnectTask;
        // A reconnect is starting now, so any delayed reconnectTask already posted is dropped.
        h.removeCallbacks(runnable);

        long gateId = this.retryState.generation;
        RetryAction action = new RetryAction(this, t, gateId);

        // The RetryAction gets the gate's generation and runs in the session's scope.
        CoroutineUtils.launch(t.scope, null, new SessionBlock(t, action, null, 8), 3);
    }

    /**
     * Called by networkMonitor when the underlying network changes. An armed gate is retried at
     * once, with its current generation, since the new network may reach the upstream; otherwise
     * the tunnel probes the upstream over the new network.
     */
    public final void onNetworkChanged() {
        TunnelSession t = this.tunnel;
        if (t == null) return;
        RetryGate retryGate = this.retryState;
        if (retryGate.armed) {
            retryTunnel(Long.valueOf(retryGate.generation));
        } else {
            t.probe();
        }
    }

    /**
     * Called by networkMonitor when the network is lost or comes back. The warning stays on
     * while there is no network.
     */
    public final void onNetworkAvailability(boolean available) {
        // A lost network turns the warning on; the notification is rebuilt at once when a session
        // is running.
        this.tunnelStats.warning = !available;
        updateNotification();
    }

    public final ParcelFileDescriptor establishTunnel(TunnelConfig s) {
        try {
            // The interface gets fixed IPv4 and IPv6 addresses, and its only routes are the DNS
            // server addresses themselves, so only traffic to those hosts enters the tunnel.
            VpnService.Builder c =
                new VpnService.Builder()
                    .setSession("nxping")
                    .setMtu(1500)
                    .addAddress("10.111.0.1", 32)
                    .addDnsServer("10.111.0.53")
                    .addRoute("10.111.0.53", 32);

            // The second DNS address and its route are added only when the config has a secondary
            // server.
            boolean hasFallback = s.secondaryDns != null;
            if (hasFallback) {
                c = c.addDnsServer("10.111.0.54")
                    .addRoute("10.111.0.54", 32);
            }

            c = c
                .addAddress("fd6e:7870::1", 128)
                .addDnsServer("fd6e:7870::53")
                .addRoute("fd6e:7870::53", 128)
                .addDisallowedApplication(getPackageName())
                .setBlocking(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ApiCompat.setUnmetered(c);
            }

            ServiceHelper notif = this.notification;
            if (notif == null) {
                Checks.throwUninitialized("notification");
                throw null;
            }
            // The configure intent is optional and is set only when the helper returns one.
            PendingIntent activity = notif.configureIntent();
            if (activity != null) {
                c = c.setConfigureIntent(activity);
            }

            // establish returns null when the app is not prepared, and onStartCommand treats that
            // as an error.
            return c.establish();
        } catch (Throwable thrown) {
            // addDisallowedApplication declares a checked exception; pass it on unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public final void updateNotification() {
        TunnelConfig activeSession = this.activeSession;
        // Nothing is shown until both a session and a tunnel exist; stopTunnel clears the first
        // and removes the foreground notification.
        if (activeSession == null) return;
        TunnelSession tnl = this.tunnel;
        if (tnl == null) return;

        UpstreamStats snapshot = tnl.pinger.snapshot();

        Long ts = TunnelHub.state.startedAt;
        // Elapsed time counts from the published startedAt and falls back to now, which shows
        // 00:00:00.
        long base = ts != null ? ts.longValue() : System.currentTimeMillis();

        // With no ping samples yet, the notification is built without status text.
        boolean isRunning = snapshot.sampleCount != 0;
        String monitorText = null;
        if (isRunning) {
            DisplaySettings settings = activeSession.display;
            String pat = settings.statusTemplate;
            long sample = snapshot.latencyMs;

            long nowEpoch = System.currentTimeMillis();
            long diff = nowEpoch - base;
            long forwarded = diff >= 0 ? diff : 0L;

            String tagString = settings.languageTag;
            Locale locale = Locale.forLanguageTag(tagString);

            // Example: 3,725,000 ms elapsed is 3725 s, giving 1 hour, 2 minutes and 5 seconds,
            // shown as 01:02:05.
            long val = forwarded / 1000;
            val /= 3600;

            long min = forwarded / 1000;
            min /= 60;
            min %= 60;

            long sec = forwarded / 1000;
            sec %= 60;

            Object[] timePieces = new Object[]{val, min, sec};
            String durationString = String.format(locale, "%02d:%02d:%02d", timePieces);

            String integerTemplate = "%d";
            Locale rootLoc = Locale.ROOT;

            String temp = pat;
            // The ping is formatted in the root locale, while the duration uses the configured
            // language tag.
            String rawPing = String.format(rootLoc, integerTemplate, new Object[]{sample});
            // Example: template "{ms} ms · {elapsed}" with 42 ms gives "42 ms · 01:02:05".
            temp = StringUtils.replace(temp, "{ms}", rawPing);
            monitorText = StringUtils.replace(temp, "{elapsed}", durationString);
        }

        ServiceHelper not = this.notification;
        if (not == null) {
            Checks.throwUninitialized("notification");
            throw null;
        }

        Notification mainNotification = not.buildNotification(activeSession.display, monitorText, tunnelStats.warning);

        NotificationManager manager = not.manager;
        // Posts under the same id as startForeground, which replaces the foreground notification
        // in place.
        manager.notify(28280, mainNotification);
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, is rethrown unchanged; the return
     * type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
