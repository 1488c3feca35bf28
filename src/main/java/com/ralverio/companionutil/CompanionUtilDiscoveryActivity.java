/*
 * Shows discovered servers in a list and returns the chosen one, a cancel marker or a network
 * error to the caller as a "ServerData" extra. onCreate binds the session service, and once
 * connected the activity registers itself as callback and restarts discovery. Service results
 * arrive in onResultReady and are posted to a handler that edits the list adapter on the main
 * thread. Discovery stops in onStop and restarts in onStart while the binding stays. The binding
 * is released in onPause when finishing, or otherwise in onDestroy.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class CompanionUtilDiscoveryActivity extends CompanionUtilBaseActivity
    implements ICompanionUtilSessionServiceCallback {

    public static final String TAG = "CompanionUtilDiscoveryActivity";

    public ICompanionUtilSessionService mSessionServiceIf = null;
    public ArrayList<CompanionUtilServerData> mList = null;
    public CompanionUtilServerListAdapter mAdapter = null;
    public AlertDialog mAlertDialog = null;
    public CompanionUtilDiscoveryHandler mHandler;
    private boolean mIsBound = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor();

        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Marks that an unbindService call is owed; onPause and onDestroy both check this flag.
        mIsBound = true;
        // The handler is created in onCreate, so it is tied to the main thread's looper, and that
        // is where the adapter must be changed.
        mHandler = new CompanionUtilDiscoveryHandler(this);

        // Must run before setContentView in updateView, because window features can no longer be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Backing list for the adapter; it must exist before updateView wraps it.
        mList = new ArrayList<CompanionUtilServerData>();
        updateView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
    }

    /**
     * Each call inflates the layout again and builds a new adapter over the same mList. Entries
     * stay, but listeners are attached to the new views. The toolbar's navigation button acts like
     * back, returning the cancel result.
     */
    public final void updateView() {
        setContentView(R_layout("companionutil_layout_activity_discovery"));
        Toolbar toolbar = findViewById(R_id("com_ralverio_companionutil_toolbar"));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonCancelClick(null);
                }
            });
        }
        mAdapter = new CompanionUtilServerListAdapter(this, R_layout("companionutil_layout_column"), mList);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        listView.setEmptyView(findViewById(R.id.emptyElement));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbinds only when leaving for good; a plain pause keeps the binding so onStart can
        // restart discovery.
        if (isFinishing()) {
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(this);
                unbindService(mConnection);
                mIsBound = false;
                mSessionServiceIf = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops discovery while hidden but keeps the binding and the callback registration.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Null on the first start because the connection has not arrived yet; in that case
        // onServiceConnected starts discovery itself. On later starts, old entries are cleared and
        // discovery is stopped before it is started so the scan begins fresh.
        if (mSessionServiceIf != null) {
            mAdapter.clear();
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy");
        // Drops queued adapter updates (what 0, 1 and 2) so none run after destruction.
        mHandler.removeMessages(0);
        mHandler.removeMessages(2);
        mHandler.removeMessages(1);

        // Runs only if onPause did not already unbind. Clearing mIsBound keeps either path
        // from unbinding twice.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key-down and consumed, so the default behaviour never finishes
        // without a result. It ends the same way as the toolbar cancel.
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onButtonCancelClick(null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void onButtonCancelClick(View view) {
        // Cancel still returns RESULT_OK, with a blank server whose error is 0. A selection
        // carries error -1 and a network failure carries error 3, which lets the caller tell them
        // apart.
        CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
        serverData.setError(0);
        serverData.setDetailError(0);
        CompanionUtilLogUtil.d(TAG,
            String.format(Locale.ENGLISH, "onButtonCancelClick: %s", serverData.getName()));

        Intent intent = new Intent();
        intent.putExtra("ServerData", serverData);

        setResult(RESULT_OK, intent);
        if (mSessionServiceIf != null) {
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
        }
        finish();
    }

    public final void onListItemClick(ListView list, View view,
        int position, long id) {
        CompanionUtilServerData server = (CompanionUtilServerData) list
            .getItemAtPosition(position);
        // Marks the item taken from the adapter as a user selection. This changes that list
        // element in place before it is placed in the result.
        server.setError(-1);
        server.setDetailError(0);

        CompanionUtilLogUtil.i(TAG, String.format(Locale.ENGLISH, "onListItemClick: %s", server.getName()));

        Intent intent = new Intent();
        intent.putExtra("ServerData", server);

        setResult(RESULT_OK, intent);
        finish();
    }

    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // When offline, mSessionServiceIf stays null, so the later lifecycle calls skip the
            // service. The binding is still released in onDestroy through mIsBound.
            if (CompanionUtilManager.isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
                CompanionUtilLogUtil.d(TAG, "onServiceConnected");
                mSessionServiceIf =
                    ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
                if (mSessionServiceIf == null) {
                    CompanionUtilLogUtil.e(TAG, "getService() is failed");
                } else {
                    mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);
                    // Stopping first makes the start a restart. If start returns "false" in its
                    // first element, the callback is removed and the error dialog ends the
                    // activity.
                    mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
                    String[] ret = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
                    if (ret != null && ret[0].equals("false")) {
                        mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                        showNetworkErrorDialog();
                    }
                }
            } else {
                // Not network connected
                showNetworkErrorDialog();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // mIsBound is left true here, so onDestroy still calls unbindService for this
            // connection.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed activity in memory.
     * Messages are dropped once the activity is gone or finishing.
     */
    private static class CompanionUtilDiscoveryHandler extends Handler {
        public final WeakReference<CompanionUtilDiscoveryActivity> mActivity;

        public CompanionUtilDiscoveryHandler(CompanionUtilDiscoveryActivity activity) {
            mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilDiscoveryActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }

            // What codes match those sent by onResultReady: 0 adds a server (result 9), 1 removes
            // one (10) and 2 refreshes the list (11).
            switch (msg.what) {
                case 0:
                    activity.mAdapter.add((CompanionUtilServerData) msg.obj);
                    break;
                case 1:
                    activity.mAdapter.remove((CompanionUtilServerData) msg.obj);
                    break;
                case 2:
                    activity.mAdapter.notifyDataSetChanged();
                    break;
                default:
            }
        }
    }

    /**
     * Any earlier dialog is dismissed first, so mAlertDialog refers only to the one shown here.
     * The OK button and cancelling both finish with result code 3 and the same error fields.
     */
    public final void showNetworkErrorDialog() {
        dismissAlertDialog();

        final String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_network_connection"));
        AlertDialog.Builder b = new AlertDialog.Builder(this
            , R.style.CompanionUtil_Theme_DialogAlert);
        b.setMessage(msg);
        b.setPositiveButton(
            getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissAlertDialog();
                    CompanionUtilServerData serverData =
                        new CompanionUtilServerData("", "", "", 0);
                    serverData.setError(3);
                    serverData.setDetailError(-2131228671);
                    Intent intent = new Intent();
                    intent.putExtra("ServerData",
                        serverData);
                    setResult(3, intent);
                    finish();
                }
            });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissAlertDialog();
                CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
                serverData.setError(3);
                serverData.setDetailError(-2131228671);
                Intent intent = new Intent();
                intent.putExtra("ServerData", serverData);
                setResult(3, intent);
                finish();
            }
        });
        // No dialog is shown on a finishing activity, since its window is going away. In that case
        // mAlertDialog stays null.
        if (!isFinishing()) {
            mAlertDialog = b.show();
        }
    }

    public final void dismissAlertDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }


    @Override
    public void onResultReady(int result, Object data) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + result + "]");

        switch (result) {
            case 9:
                mHandler.sendMessage(Message.obtain(
                    mHandler, 0, data));
                break;
            case 10:
                mHandler.sendMessage(Message.obtain(
                    mHandler, 1, data));
                break;
            case 11:
                mHandler.sendMessage(Message.obtain(
                    mHandler, 2, data));
                break;
            case 20:
                finish();
                break;
            default:
        }
    }
}
