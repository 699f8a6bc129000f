/*
 * Relays availability changes from the default EventBus to registered listeners on the main
 * thread. The constructor subscribes the instance, so each BecameAvailableEvent or
 * BecameUnavailableEvent reaches every listener. register also replays the current state from the
 * shared SdkServiceState, so a new listener need not wait for the next event.
 */
package com.dranetec.sdk;

import com.dranetec.sdk.eventbus.BecameAvailableEvent;
import com.dranetec.sdk.eventbus.BecameUnavailableEvent;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.utils.Util;

import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AvailabilityStateObserver {

    /**
     * Copy-on-write set: a listener added twice is kept once, and the loops below iterate a
     * snapshot, so listeners may unregister during dispatch.
     */
    private final CopyOnWriteArraySet<OnAvailabilityStateChangeListener> listeners = new CopyOnWriteArraySet<>();

    public AvailabilityStateObserver(SdkServiceState coreSDKState) {

        this.coreSDKState = coreSDKState;
        // EventBus throws if the same object registers twice, hence the check.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private final SdkServiceState coreSDKState;
    public interface OnAvailabilityStateChangeListener {

        void onAvailable();

        void onUnavailable();

        void onError(AvailabilityError error);

    }

    public void register(OnAvailabilityStateChangeListener listener) {

        if (listener != null) {
            listeners.add(listener);
            // report the current state to the newly registered listener
            Util.INSTANCE.runOnMainThread(() -> {
                // Evaluated when the posted task runs, not at register time; registering an
                // already-added listener still replays the state.
                if (coreSDKState.getAvailability().getValue().getAvailable()) {
                    listener.onAvailable();
                } else {
                    listener.onUnavailable();
                }
            });
        }

    }

    public void unregister(OnAvailabilityStateChangeListener listener) {

        if (listener != null) {
            listeners.remove(listener);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeToBecameAvailableEvent(BecameAvailableEvent event) {
        for (OnAvailabilityStateChangeListener listener : listeners) {
            listener.onAvailable();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeToBecameUnavailableEvent(BecameUnavailableEvent event) {
        for (OnAvailabilityStateChangeListener listener : listeners) {
            listener.onUnavailable();
        }
    }

}
