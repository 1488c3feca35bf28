/*
 * Binds to an SSO service and turns its callback-based replies into blocking calls. invoke binds
 * on first use and waits on lock until a connection callback signals through connected. It then
 * sends the request with this object attached as the reply target and waits until onResponse
 * stores a reply or the connection drops. startActivityAndWait attaches the same reply target to
 * an activity intent and waits for onResponse. close cancels an in-flight call and unbinds.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;
import com.draratro.snei.np.android.sso.share.util.NpLog;

public class SsoServiceSession extends ISsoServiceResponse.Stub
        implements ServiceConnection {

    public final Intent intent;
    public final Context context;

    /**
     * Single monitor for every wait in this class; onResponse and both connection callbacks notify
     * on it.
     */
    public final Object lock;
    public ISsoService service = null;
    public Pair<Bundle, Bundle> response = null;
    public Bundle pendingRequest = null;
    /**
     * Acts as a wake-up signal rather than a state: both connection callbacks set it, and invoke
     * clears it before each wait.
     */
    public boolean connected = false;
    public boolean responseReceived = false;
    /**
     * Records a successful bindService so close unbinds at most once; Android throws
     * IllegalArgumentException when unbinding a connection that is not bound.
     */
    private boolean bound = false;

    public SsoServiceSession(Context context, Intent serviceIntent) {
        this.context = context;
        this.intent = serviceIntent;
        this.lock = new Object();
    }

    public final Pair<Bundle, Bundle> getResponse() {
        return response;
    }

    public final void setResponse(Pair<Bundle, Bundle> response) {
        this.response = response;
        this.responseReceived = true;
    }

    public final void clearResponse() {
        this.response = null;
        this.responseReceived = false;
    }

    public final boolean isResponseReceived() {
        return responseReceived;
    }

    public Intent getIntent() {
        return this.intent;
    }

    /**
     * Must not run on the main thread, because it can block until onServiceConnected, which
     * Android delivers there. A failed bind, a missing service, a refused request, a dropped
     * connection or an interrupt all become NpamReasonCodeException.
     */
    public Bundle invoke(Bundle extras)
            throws NpamReasonCodeException {
        try {
            ISsoService connectedService = service;
            NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] invoke:1", hashCode());
            if (connectedService == null) {
                // サービスに未接続の場合はバインドして接続を待つ
                synchronized (lock) {
                    connected = false;
                    if (!context.bindService(getIntent(), SsoServiceSession.this, Context.BIND_AUTO_CREATE)) {
                        throw new NpamReasonCodeException(-2146369535, "bindService");
                    }
                    bound = true;

                    while (!connected) {
                        lock.wait();
                    }

                    // service can still be null here if the connection dropped or the connected
                    // component did not match the intent; the check below reports that.
                    connectedService = service;
                    connected = false;
                }
            }
            if (connectedService == null) {
                throw new NpamReasonCodeException(-2146369535, "null service");
            }

            NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] invoke:2", hashCode());
            // リクエストの作成
            final Bundle request = new Bundle(extras);
            request.putParcelable("TnA", new SsoServiceResponse(SsoServiceSession.this));

            final Pair<Bundle, Bundle> response;
            synchronized (lock) {
                connected = false;
                pendingRequest = null;

                // The old reply is cleared under the lock before sending. A reply that arrives
                // during the remote call therefore waits for the lock and is recorded afterwards,
                // never erased by this reset.
                clearResponse();
                try {
                    final Bundle result = connectedService.invoke(request);

                    if (result == null) {
                        throw new NpamReasonCodeException(-2146369534);
                    }

                    // A missing or zero value under M8j counts as a refusal; the reason code is
                    // then read from the reply, defaulting to the code used for a null result.
                    if (result.getInt("M8j", 0) == 0) {
                        throw new NpamReasonCodeException(
                                result.getInt("9qz", -2146369534), 
                                "no request id returned");
                    }

                    // Keeping this copy lets close cancel the call while the thread below waits.
                    pendingRequest = new Bundle(result);
                } catch (RemoteException ex) {
                    throw new NpamReasonCodeException(-2146369533, "invoke", ex);
                }

                // A disconnect sets connected and ends this wait without a reply, so response
                // stays null and fails below. connected was reset above so that an earlier signal
                // does not end the wait at once.
                while (!connected
                        && !isResponseReceived()) {
                    lock.wait();
                }
                pendingRequest = null;

                response = getResponse();
            }
            NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] invoke:3", hashCode());

            if (response == null) {
                throw new NpamReasonCodeException(-2146369532, "null response");
            }

            if (response.second == null) {
                throw new NpamReasonCodeException(-2146369532, "null response bundle");
            }

            return response.second;
        } catch (InterruptedException ex) {
            throw new NpamReasonCodeException(-2146500607, "interrupted", ex);
        }
    }

    /**
     * Waits until the started activity's side calls onResponse. Unlike invoke, a dropped service
     * connection does not end this wait, and a null data bundle is returned as is.
     */
    public Bundle startActivityAndWait(Activity activity, Intent intent)
            throws NpamReasonCodeException {
        try {
            NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] startServiceActivity:1", hashCode());

            if (activity == null) {
                // パラメータがNULLだとActivityには行けない
                throw new IllegalArgumentException();
            }

            if (intent == null) {
                // パラメータがNULLだとActivityには行けない
                throw new IllegalArgumentException();
            }

            NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] startServiceActivity:2", hashCode());
            final Pair<Bundle, Bundle> response;
            synchronized (lock) {
                clearResponse();

                // 結果受け取り用のクラスをIntentにひも付けて、Activityを起動する
                intent.putExtra("TnA", new SsoServiceResponse(SsoServiceSession.this));
                try {
                    // The activity starts inside the lock, so a reply that comes before the wait
                    // is held until wait releases the lock.
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    throw new NpamReasonCodeException(-2146369531, "start activity", ex);
                }

                while (!isResponseReceived()) {
                    lock.wait();
                }
                response = getResponse();
            }
            NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] startServiceActivity:3", hashCode());
    
            if (response == null) {
                throw new NpamReasonCodeException(-2146369532, "null response activity result");
            }

            return response.second;
        } catch (InterruptedException ex) {
            throw new NpamReasonCodeException(-2146500607, "interrupted", ex);
        }
    }

    /**
     * Cancels any pending service call before unbinding; the pending request is dropped either
     * way. Once closed, later calls do nothing.
     */
    public void close() {
        NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] close", hashCode());
        synchronized (lock) {
            if (service != null) {
                if (pendingRequest != null) {
                    try {
                        NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] close: Cancel incompleted service call.", hashCode());
                        // XXX: 例外が発生する可能性もある
                        service.cancel(pendingRequest);
                    } catch (RemoteException ex) {
                        // 致命的な例外ではないので無視する
                    } finally {
                        pendingRequest = null; 
                    }
                }
            }
            if (bound) {
                bound = false;
                context.unbindService(SsoServiceSession.this);
            }
            service = null;
         }
    }

    /**
     * SSO Serviceからの応答を受け取ります。
     * @param extras 応答情報
     * @param data 戻り値
     */
    @Override
    public void onResponse(Bundle extras, Bundle data)
    throws RemoteException {
        NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] onResponse", hashCode());
        synchronized (lock) {
            // Replaces any earlier reply; waiters re-check responseReceived after they wake.
            setResponse(new Pair<Bundle, Bundle>(extras, data));
            lock.notifyAll();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] onServiceConnected", hashCode());
        synchronized (lock) {
            // A connection for another component leaves service unset but still wakes the binding
            // wait, which then fails with a null service.
            if (getIntent().getComponent().equals(name)) {
                service = ISsoService.Stub.asInterface(binder);
            }
            connected = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        NpLog.debug(SsoServiceSession.class.getSimpleName(), "[%08X] onServiceDisconnected", hashCode());
        synchronized (lock) {
            // Clearing service makes the next invoke bind again; setting connected also wakes an
            // invoke that is waiting for a reply, which then fails with a null response.
            service = null;
            connected = true;
            lock.notifyAll();
        }
    }
}
