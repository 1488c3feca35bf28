package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;

import java.util.List;

/**
 * Watches the apps installed on the device. When an app is added, changed or removed so that a
 * type of higher priority becomes available, or the delegate's own type no longer is, the
 * session has expired: the delegate must be replaced.
 */
public class SessionWatcher {

    public interface Listener {
        boolean isSessionValid();

        void onSessionExpired();
    }

    public final Context context;
    public final List<SsoDelegateSpec> specs;
    public final int index;
    public final Listener listener;
    public boolean started = false;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener.isSessionValid() && !isCurrentChoice()) {
                listener.onSessionExpired();
            }
        }
    };

    public SessionWatcher(Context context, List<SsoDelegateSpec> specs, int index, Listener listener) {
        this.context = context.getApplicationContext();
        this.specs = specs;
        this.index = index;
        this.listener = listener;
    }

    public synchronized void start() {
        if (!started) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);
            started = true;
        }
    }

    public synchronized void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
    }

    /**
     * Whether the delegate's spec is still the first available one of the list.
     */
    public boolean isCurrentChoice() {
        for (int i = 0; i <= index; i++) {
            boolean available;
            try {
                available = specs.get(i).isAvailable(context);
            } catch (MalformedApkException e) {
                available = false;
            } catch (InsufficientApkCapabilityException e) {
                available = false;
            }
            if (available != (i == index)) {
                return false;
            }
        }
        return true;
    }
}
