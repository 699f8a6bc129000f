/*
 * Relays tracking start, stop and error notices from the default EventBus to in-process listeners
 * and to broadcast receivers of the host app. The constructor subscribes this instance to the bus
 * and looks up, once, the manifest receivers in the app's own package for the state and error
 * actions, so receivers are not looked up again later. An error that arrives while no listener is
 * registered is held and replayed to the next listener that registers, which uses it up; a start
 * event discards held errors. A listener registering with nothing held gets one start or stop
 * callback matching the current tracking state.
 */
package com.dranetec.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dranetec.sdk.eventbus.TrackingErrorEvent;
import com.dranetec.sdk.eventbus.TrackingStartEvent;
import com.dranetec.sdk.eventbus.TrackingStopEvent;
import com.dranetec.sdk.repositories.AccountRepository;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.utils.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackingStateObserver {
    @Deprecated
    public static final String ACTION_TRACKING_ERROR = "com.dranetec.sdk.TRACKING_ERROR";
    public static final String ACTION_TRACKING_STATE = "com.dranetec.sdk.TRACKING_STATE";

    /**
     * Values put in the code extra of ACTION_TRACKING_STATE for start and stop; onError puts
     * error.code in the same extra, so receivers of that action tell the cases apart by this
     * number.
     */
    public static final int EXTRA_EVENT_CODE_START = -1;
    public static final int EXTRA_EVENT_CODE_STOP = -2;

    public static final String EXTRA_KEY_CODE_ = "code";
    public static final String EXTRA_KEY_MESSAGE_ = "message";
    public static final String EXTRA_KEY_DEVICE_ID_ = "device_id";

    /**
     * A copy-on-write set lets the callback loops iterate a snapshot, so a listener that
     * unregisters during a callback does not break the loop, and adding the same listener twice
     * keeps one entry.
     */
    private final CopyOnWriteArraySet<OnTrackingStateChangeListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Errors seen while no listener was registered. The set is also the lock for every access, and
     * it drops an error equal, by TrackingError's equals, to one already held.
     */
    private final Set<TrackingError> initializationErrorEvents = new HashSet<>();

    @Deprecated
    private final List<ComponentName> registeredReceiversErrors = new ArrayList<>();
    /**
     * Filled only by the constructor and read by sendToReceivers for explicit delivery.
     */
    private final List<ComponentName> registeredReceivers = new ArrayList<>();
    private final Context context;
    private final SdkServiceState coreSDKState;
    private final AccountRepository mAccountRepository;

    public TrackingStateObserver(Context context, SdkServiceState coreSDKState, AccountRepository accountRepository) {
        this.context = context;
        this.coreSDKState = coreSDKState;
        this.mAccountRepository = accountRepository;
        // EventBus throws if the same subscriber is registered twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Only receivers whose package equals this app's are kept, so another installed app with a
        // matching filter never gets these explicit intents.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(ACTION_TRACKING_STATE), 0);
        for(ResolveInfo resolveInfo : receivers) {
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            if(context.getPackageName().equals(packageName)) {
                registeredReceivers.add(new ComponentName(packageName, resolveInfo.activityInfo.name));
            }
        }

        // Send errors only to same-app receivers
        List<ResolveInfo> receiversErrors = context.getPackageManager().queryBroadcastReceivers(
                new Intent(ACTION_TRACKING_ERROR), 0);
        for(ResolveInfo resolveInfo : receiversErrors) {
            String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            if(context.getPackageName().equals(packageName)) {
                registeredReceiversErrors.add(new ComponentName(packageName, resolveInfo.activityInfo.name));
            }
        }
    }

    /**
     * The listener is added before anything is posted, so broadcasts that run after this point
     * also reach it.
     */
    void register(final OnTrackingStateChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
            synchronized (initializationErrorEvents) {
                if (initializationErrorEvents.isEmpty()) {
                    // The state is read inside the posted runnable, so the callback reflects
                    // tracking state when it runs, not when register was called.
                    Util.INSTANCE.runOnMainThread(() -> {
                        if (coreSDKState.isTracking().getValue().getTracking()) {
                            listener.onTrackingStart();
                        } else {
                            listener.onTrackingStop();
                        }
                    });
                } else {
                    // Held errors take the place of the state callback, and clearing them
                    // afterwards means only the first listener to register after the errors sees
                    // them.
                    for (TrackingError e : initializationErrorEvents) {
                        Util.INSTANCE.runOnMainThread(() -> listener.onError(e));
                    }
                    initializationErrorEvents.clear();
                }
            }
        }
    }

    void unregister(OnTrackingStateChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Held only when nobody listens; in that case the listener loop below does nothing, so the
     * held copy is the only delivery to listeners.
     */
    void onError(final TrackingError error) {
        synchronized (initializationErrorEvents) {
            if (listeners.isEmpty()) {
                initializationErrorEvents.add(error);
            }
        }

        // Send errors only to same-app receivers
        for(final ComponentName receiver : registeredReceiversErrors) {
            Intent intent = new Intent(ACTION_TRACKING_ERROR);
            intent.setComponent(receiver);
            // Error broadcasts carry code and message but, unlike state broadcasts, no device id.
            intent.putExtra(EXTRA_KEY_CODE_, error.code);
            intent.putExtra(EXTRA_KEY_MESSAGE_, error.message);
            context.sendBroadcast(intent);
        }

        // and in intent filter
        sendToReceivers(error.code, error.message);

        for (OnTrackingStateChangeListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(TrackingErrorEvent event) {
        // If the error was posted sticky, removing it stops EventBus from handing it again to
        // subscribers registered later; this class holds its own copy instead.
        EventBus.getDefault().removeStickyEvent(event);
        onError(event.error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStart(TrackingStartEvent event) {
        synchronized (initializationErrorEvents) {
            // A listener registering after start should get onTrackingStart, not errors from
            // before the start.
            initializationErrorEvents.clear();
        }
        sendToReceivers(EXTRA_EVENT_CODE_START, "tracking is started");
        for (final OnTrackingStateChangeListener listener : listeners) {
            listener.onTrackingStart();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStop(TrackingStopEvent event) {
        // Stop does not clear held errors, so a listener registering after a stop with errors held
        // still receives those errors.
        sendToReceivers(EXTRA_EVENT_CODE_STOP, "tracking is stopped");
        for (OnTrackingStateChangeListener listener : listeners) {
            listener.onTrackingStop();
        }
    }

    public interface OnTrackingStateChangeListener {
        void onTrackingStart();

        void onTrackingStop();

        void onError(final TrackingError error);
    }

    /**
     * Sends one explicit intent to each same-app receiver, then one broadcast limited to this
     * app's package, which reaches the app's registered receivers with a matching filter.
     */
    private void sendToReceivers(int code, String message) {
        for (ComponentName receiver : registeredReceivers) {
            Intent intent = new Intent(ACTION_TRACKING_STATE);
            intent.setComponent(receiver);
            intent.putExtra(EXTRA_KEY_CODE_, code);
            intent.putExtra(EXTRA_KEY_MESSAGE_, message);
            // The device id is read from the repository on every send, so each broadcast carries
            // its current value.
            intent.putExtra(EXTRA_KEY_DEVICE_ID_, mAccountRepository.getDeviceId());
            context.sendBroadcast(intent);
        }

        // and in intent filter
        Intent intent = new Intent(TrackingStateObserver.ACTION_TRACKING_STATE);
        intent.putExtra(TrackingStateObserver.EXTRA_KEY_CODE_, code);
        intent.putExtra(TrackingStateObserver.EXTRA_KEY_MESSAGE_, message);
        intent.putExtra(TrackingStateObserver.EXTRA_KEY_DEVICE_ID_, mAccountRepository.getDeviceId());
        // setPackage keeps the broadcast inside this app, and FLAG_RECEIVER_REGISTERED_ONLY skips
        // manifest receivers, which the loop above has already reached explicitly.
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);
    }

    private void runOnMainThread(Runnable runnable) {
        Util.INSTANCE.launchInForeground((coroutineScope, continuation) -> {
            runnable.run();
            continuation.resumeWith(Unit.INSTANCE);
            return Unit.INSTANCE;
        });
    }
}
