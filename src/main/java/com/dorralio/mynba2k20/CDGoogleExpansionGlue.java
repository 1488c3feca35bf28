/*
 * Tracks the download of Google Play expansion files for the game. startDownload runs on the UI
 * thread and either marks the download complete or creates and connects a client stub. After that,
 * the downloader service calls the nested CDDownloaderClient, which maps service states and
 * progress onto the shared fields. All state, error and byte-count reads and writes go through
 * mLock, so the getters can be polled from other threads. mDownloadState is static, so every
 * instance shares it. onResume and onStop reconnect and disconnect the stub, once one exists.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class CDGoogleExpansionGlue
{
    public static final String TAG = "CDGoogleExpansionGlue";
    public static final boolean DEBUG = false;

    /**
     * Values 0 to 4 are what getDownloadState returns; CDDownloaderClient maps the service's own
     * state numbers onto them.
     */
    public static final int GOOGLE_EXPANSION_NOT_DOWNLOADING = 0;
    public static final int GOOGLE_EXPANSIONS_DOWNLOADING = 1;
    public static final int GOOGLE_EXPANSIONS_DOWNLOAD_PAUSED = 2;
    public static final int GOOGLE_EXPANSION_DOWNLOAD_FAILED = 3;
    public static final int GOOGLE_EXPANSION_DOWNLOAD_COMPLETE = 4;

    public StaticLibLoader mActivity = null;

    public CDDownloaderClient mClient = null;

    public IStub mDownloaderClientStub = null;
    public IDownloaderService mRemoteService = null;

    // Bytes downloaded so far
    public long mCurFileSizeBytes = 0;

    /**
     * Holds the raw service state number of the last failure, and stays 0 until one occurs.
     */
    public int mDownloadError = 0;
    
    /**
     * Guards mDownloadState, mDownloadError and mCurFileSizeBytes between the UI thread, the
     * service callbacks and the getter callers.
     */
    public static final Object mLock = new Object();
    public static int mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
    public static int mOldDownloadState = -1;

    public static String mGooglePlayPublicKey = null;

    /**
     * The activity must be a StaticLibLoader or the cast throws; the client is created here but is
     * not connected until startDownload creates a stub.
     */
    public void onCreate( Activity activity, Bundle savedInstanceState, String publickey )
    {
        mActivity = (StaticLibLoader) activity;

        // We create the downloader client first
        mClient = this.new CDDownloaderClient();

        // Next, for most operations we need the google play public key
        mGooglePlayPublicKey = publickey;
    }

    public void onResume()
    {
        mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                if ( mDownloaderClientStub != null )
                    mDownloaderClientStub.connect( mActivity );
            }
        } );
    }

    public void onStop()
    {
        mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                if ( mDownloaderClientStub != null )
                    mDownloaderClientStub.disconnect( mActivity );
            }
        } );
    }

    /**
     * Builds the path the expansion file would have without checking that the file exists. For
     * example, version 12 of the main file gives
     * <external>/Android/obb/<package>/main.12.<package>.obb. It returns an empty string when
     * storage is not mounted, the obb directory is missing, or getCanonicalPath fails.
     */
    public String getExpansionFilePath( boolean mainFile, int version )
    {
        String out = new String();

        String packageName = mActivity.getPackageName();

        if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
        {
            File ese = Environment.getExternalStorageDirectory();
            File obbdir = new File( ese.toString() + "/Android/obb/" + packageName );

            String name = null;
            if ( true == mainFile )
            {
                name = "main.";
            }
            else
            {
                name = "patch.";
            }

            if ( obbdir.exists() )
            {
                try
                {
                    out = obbdir.getCanonicalPath() + "/" + name + version + "." + packageName + ".obb";
                }
                catch ( IOException e )
                {
                    Log.d( TAG, "getExpansionFilePath() \"" + obbdir.toString() + "\" getCanonicalPath() failed" );
                    e.printStackTrace();
                    out = "";
                }
            }
            else
            {
                Log.d( TAG, "getExpansionFilePath() \"" + obbdir.toString() + "\" does not exist" );
            }
        }
        else
        {
            Log.d( TAG, "getExpansionFilePath() No shared storage available" );
        }

        return out;
    }

    public void startDownload()
    {
        mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                synchronized (mLock)
                {
                    // Reset first so a poller never sees a stale COMPLETE or FAILED while the
                    // start decision is pending.
                    mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
                }

                Intent intent = mActivity.getIntent();
                // The pending intent copies the current intent's action and categories, so the
                // download service can relaunch this same activity.
                Intent launchIntent = new Intent(mActivity, mActivity.getClass());
                launchIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                                     | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                launchIntent.setAction( intent.getAction() );

                Set<String> categories = intent.getCategories();
                if ( categories != null )
                {
                    for ( String category : intent.getCategories() )
                    {
                        launchIntent.addCategory( category );
                    }
                }

                PendingIntent pending = PendingIntent.getActivity( mActivity, 0, launchIntent,
                                                                   PendingIntent.FLAG_UPDATE_CURRENT );

                int startResult = 0;

                try
                {
                    startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired( mActivity, pending,
                                                                                             CDGoogleExpansionDownloaderService.class );
                }
                catch ( PackageManager.NameNotFoundException e )
                {
                    synchronized (mLock)
                    {
                        mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
                    }

                    Log.e( TAG, "startDownload() failed:" );
                    e.printStackTrace();
                    return;
                }

                // The code treats a zero result as nothing to download and marks the state
                // complete; otherwise it resets the byte count and replaces any old stub before
                // connecting.
                if ( 0 != startResult )
                {
                    synchronized (mLock)
                    {
                        mCurFileSizeBytes = 0;
                    }
                    if ( mDownloaderClientStub != null )
                    {
                        mDownloaderClientStub.disconnect( mActivity );
                    }
                    // mDownloaderClientStub must be assigned before connect, because
                    // onServiceConnected reads its messenger.
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub( mClient,
                                                                                   CDGoogleExpansionDownloaderService.class );
                    mDownloaderClientStub.connect( mActivity );
                }
                else
                {
                    synchronized (mLock)
                    {
                        mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_COMPLETE;
                    }
                }
            }

        } );
    }

    public int getDownloadState()
    {
        int state = GOOGLE_EXPANSION_NOT_DOWNLOADING;
        synchronized (mLock)
        {
            state = mDownloadState;
        }

        return state;
    }

    public int getDownloadError()
    {
        int error = 0;
        synchronized (mLock)
        {
            error = mDownloadError;
        }

        return error;
    }

    public long getCurFileSizeBytes()
    {
        long fileSizeBytes = 0;
        synchronized (mLock)
        {
            fileSizeBytes = mCurFileSizeBytes;
        }
        return fileSizeBytes;
    }

    // Nested class for basic google play expansion downloader communication
    public class CDDownloaderClient implements IDownloaderClient
    {
        @Override
        public void onServiceConnected( Messenger m )
        {
            // Registers this stub's messenger with the service so later state and progress updates
            // reach this client.
            mRemoteService = DownloaderServiceMarshaller.CreateProxy( m );
            mRemoteService.onClientUpdated( mDownloaderClientStub.getMessenger() );
        }

        /**
         * Called when the state of the download changes.
         *
         * @param newState one of the STATE values in IDownloaderClient
         */
        @Override
        public void onDownloadStateChanged( final int newState )
        {
            // Maps service states: 1 to not downloading, 2 to 4 to downloading, 5 to complete, 6
            // to 14 to paused, and 15 to 19 to failed; any other value leaves the state unchanged.
            switch ( newState )
            {
                case 1:
                    synchronized (mLock)
                    {
                        mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
                    }
                break;

                case 2:
                case 3:
                case 4:
                synchronized (mLock)
                {
                    mDownloadState = GOOGLE_EXPANSIONS_DOWNLOADING;
                }
                break;

                case 5:
                    synchronized (mLock)
                    {
                        mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_COMPLETE;
                    }
                break;

                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                synchronized (mLock)
                {
                    mDownloadState = GOOGLE_EXPANSIONS_DOWNLOAD_PAUSED;
                }
                     break;

                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                synchronized (mLock)
                {
                    Log.e( TAG, "onDownloadStateChanged - STATE_FAILED: " + newState );
                    // The exact service state is kept so native code can read which failure
                    // happened through getDownloadError.
                    mDownloadError = newState;
                    mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_FAILED;
                }
                break;

                default:
                break;
            }
        }

        /**
         * Called when an update comes from the service
         */
        @Override
        public void onDownloadProgress( DownloadProgressInfo dpi )
        {
            synchronized (mLock)
            {
                // Stores the service's overall progress, which getCurFileSizeBytes then returns.
                mCurFileSizeBytes = dpi.mOverallProgress;
            }
        }
    }
}
