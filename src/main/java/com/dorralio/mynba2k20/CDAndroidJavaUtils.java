package com.dorralio.mynba2k20;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDAndroidJavaUtils
 *
 * This class provides a variety of helper methods and utilities for use by the C++ game code.
 *
 */
public class CDAndroidJavaUtils extends FragmentActivity implements SensorEventListener
{
	public static final String TAG = "CDAndroidJavaUtils";
	public static final boolean DEBUG = false;
	public static final int PROGRESS_NOTIFICATION_ID = 9001;

	/**
	 * Despite the name, every check is handed to the platform default verifier, which is looked up
	 * at call time.
	 */
	public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Matches a single closed range only, for example "bytes = 0-1023", which yields a start of 0
	 * and an end of 1023. matches() needs the whole value to fit, so "bytes=100-" and multi-range
	 * values such as "bytes=0-1,5-9" are ignored.
	 */
	public static Pattern HTTPRangePattern = Pattern.compile("\\s*bytes\\s*=\\s*(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE);

	public Activity mCachedActivity = null;

	public String uniqueID = null;

	public ArrayList<Integer> mNotificationIDs = null;

	// various members associated with the creation of a trust manager that wraps the platform default
	public X509TrustManager mOrigTrustManager = null;
	public boolean mLastTrustManagerWasIgnorer = false;
    public SSLSocketFactory mPreviousSocketFactory = null;
    public SSLSocketFactory mIgnoringSocketFactory = null;

	// progress dialog and related vars
	public final Object mProgressSyncLock = new Object();
	public ProgressDialog mProgressDialog = null;
    public NotificationCompat.Builder mProgressNotification = null;
	public int mMissedProgressBumps = 0;
	public int mProgressMax = 100;
	public int mCurrentProgress = 0;

	public HashMap<Integer, Typeface> mFontMap = null;
	final public Charset UTF8_CHARSET = Charset.forName("UTF-8");

	// WindowMgr for onSensorChanged()
	public WindowManager mWindowMgr = null;

    /***
     * Dump the contents of data to ADB
     * @param data The data to dump
     */
    public static void DumpHex(byte[] data) {
        // The line width must stay a power of two, because line ends are found by masking with
        // bytesPerLine - 1.
        final int bytesPerLine = 16;
        char[] hexArray = "0123456789ABCDEF".toCharArray();

        StringBuilder outputLine = new StringBuilder();
        StringBuilder asciiLine = new StringBuilder();
        outputLine.append(hexArray[0]).append(hexArray[0]).append(hexArray[0]).append(hexArray[0]).append(':');
        Log.e(TAG, "Offs  x0 x1 x2 x3 x4 x5 x6 x7 x8 x9 xA xB xC xD xE xF \"      ASCII     \"");
        int byteCount = 0;

        for (int i = 0; i < data.length; ++i)
        {
            // Only printable ASCII shows in the text column. A space (32) is shown as blank as
            // well.
            if (data[i] > 32 && data[i] < 127)
                asciiLine.append((char) data[i]);
            else
                asciiLine.append(' ');

            outputLine.append(" ");
            // The & 0xf discards sign extension. For the byte 0xA5 (-91), -91 >> 4 is -6, and -6 &
            // 0xf is 10, printed as 'A'.
            outputLine.append(hexArray[0xf & (data[i] >> 4)]);
            outputLine.append(hexArray[0xf & (data[i] >> 0)]);

            // After every 16th byte the line is flushed, for example at byteCount 16, 32, 48.
            if (0 == (++byteCount & (bytesPerLine - 1)))
            {
                Log.e(TAG, outputLine.toString() + " \"" + asciiLine.toString() + "\"");

                outputLine = new StringBuilder();
                asciiLine = new StringBuilder();

                // No offset prefix is started after the last byte, so input whose length is a
                // multiple of 16 leaves nothing for the tail block.
                if (byteCount != data.length)
                {
                    // The offset prints as four hex digits, so from 0x10000 on only the low 16
                    // bits appear.
                    outputLine.append(hexArray[0xf & (byteCount >> 12)]);
                    outputLine.append(hexArray[0xf & (byteCount >> 8)]);
                    outputLine.append(hexArray[0xf & (byteCount >> 4)]);
                    outputLine.append(hexArray[0xf & (byteCount >> 0)]);
                    outputLine.append(':');
                }
            }
        }

        // For example, 20 bytes give one full line and then a line of 4 values plus 12 " __"
        // fillers. An empty array prints only the heading.
        if (0 != (byteCount & (bytesPerLine - 1)))
        {
            while (0 != (byteCount & (bytesPerLine - 1)))
            {
                ++byteCount;

                outputLine.append(" __");
            }

            Log.e(TAG, outputLine.toString() + " \"" + asciiLine.toString() + "\"");
        }
    }

	/**
	 * SetUpIgnoringSocketFactory
	 *
	 * Builds a socket factory whose trust manager defers to the platform's default trust manager. The previous default
	 * factory is cached so the HTTP tasks below can swap between the two.
	 */
	private void SetUpIgnoringSocketFactory() {
		TrustManagerFactory tmf = null;
		try {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
		} catch (Exception e) {
			Log.e(TAG, "Error in SetUpIgnoringSocketFactory");
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}

		TrustManager[] trustManagers = null;
		if (null != tmf) {
			// The cached default factory is taken before any swap, so mPreviousSocketFactory is
			// the one installed when this first ran.
			mOrigTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			mPreviousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

			// Every method forwards to the platform default trust manager, so certificate checks
			// are the same as with the default factory.
			trustManagers = new TrustManager[]
					{new X509TrustManager() {
						public X509Certificate[] getAcceptedIssuers() {
							return mOrigTrustManager.getAcceptedIssuers();
						}

						public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
							mOrigTrustManager.checkClientTrusted(certs, authType);
						}

						public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
							mOrigTrustManager.checkServerTrusted(certs, authType);
						}
					}
					};
		}

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// If the trust manager factory failed, trustManagers is null, and SSLContext.init then
			// falls back to the platform's default trust managers.
			sslContext.init(null, trustManagers, null);
		} catch (Exception e) {
			Log.e(TAG, "Error in SetUpIgnoringSocketFactory");
			Log.e(TAG, "Error: " + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}

		if (null != sslContext) {
			// If the context failed, mIgnoringSocketFactory stays null, and installing it as the
			// default later throws inside the task. That error is reported as 1001.
			mIgnoringSocketFactory = sslContext.getSocketFactory();
		}
	}

    /**
     * postHTTPContent
     *
     * Posts binary 'cdData' content to a URL constructed from the contents of 'host', a protocol,
     * a 'port', and a 'path'.
     *
     * Parameters that will be passed along to the ProcessHTTPPostTask defined at the bottom of this file
     * for execution in an async AsyncTask.  See that method for specifics as to how the parameters are
     * prepared for reception in native code.
     *
     * cdUserPtr - A uintptr representing the native pointer passed to ProcessHTTP[Get|Post]Task..
     * host - The web host to access
     * path - The path to the page to access, something like "/foo/document.htm" (a leading '/' is added if missing)
     * port - The port to use on the remote host. If 0 then protocol default is used.
     * bSecure - A boolean indicating if we're going from http to https, with an ssl handshake
     * cdData - A byte[] object containing the data to post
     * headers - Newline separated 'Name:Value' headers
     * requestMethod - A string containing default method() to use for the HTTP connection
     * options - Contains the boolean flags to enable/disable certain header features, 0 to ignore
     */
    public void postHTTPContent(final long cdUserPtr, String host, String path, int port, final boolean bSecure, final byte[] cdData, String headers, String requestMethod, long options) {
        try {
            String protocol = (bSecure ? "https" : "http");
            // "foo/doc.htm" becomes "/foo/doc.htm". An empty path is left empty, and a null path
            // throws; the outer catch logs that.
            if ((path.length() > 0) && (path.charAt(0) != '/'))
                path = "/" + path;
            // A port of 0 keeps the protocol's default port, 80 or 443.
            final URL fURL = (port == 0 ? new URL( protocol, host, path ) : new URL( protocol, host, port, path ) );
            final HTTPParameters params = new HTTPParameters(fURL, headers, requestMethod, options);
            // The AsyncTask is created and executed on the UI thread, as AsyncTask requires. The
            // URL is built here first, so a malformed URL is logged and no task is ever started.
            runOnUiThread( new Runnable()
            {
                public void run()
                {
                    try
                    {
                        ProcessHTTPPostTask processTask = new ProcessHTTPPostTask(cdUserPtr, bSecure, cdData);
                        // execute() queues the task on AsyncTask's serial executor, so GET and
                        // POST tasks run one at a time and do not race on the shared socket
                        // factory fields.
                        processTask.execute(params);
                    } catch (Exception e) {
                        Log.e(TAG, "Error attempting ProcessHTTPPostTask()" + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error in postHTTPContent()" + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }
    }

    /**
     * getHTTPContent
     *
     * Gets content of type defined by headers from a URL constructed from the contents of 'host', a protocol,
     * a 'port', and a 'path'.
     *
     * Parameters that will be passed along to the ProcessHTTPGetTask defined at the bottom of this file
     * for execution in an async AsyncTask.  See that method for specifics as to how the parameters are
     * prepared for reception in native code.
     *
     * cdUserPtr - A uintptr representing the native pointer passed to ProcessHTTP[Get|Post]Task..
     * host - The web host to access
     * path - The path to the page to access, something like "/foo/document.htm" (a leading '/' is added if missing)
     * port - The port to use on the remote host. If 0 then protocol default is used.
     * bSecure - A boolean indicating if we're going from http to https, with an ssl handshake
     * headers - Newline separated 'Name:Value' headers
     * requestMethod - A string containing default method() to use for the HTTP connection
     * options - Contains the boolean flags to enable/disable certain header features, 0 to ignore
     */
    public void getHTTPContent(final long cdUserPtr, String host, String path, int port, final boolean bSecure, String headers, String requestMethod, long options) {
        try {
            String protocol = (bSecure ? "https" : "http");
            if ((path.length() > 0) && (path.charAt(0) != '/'))
                path = "/" + path;
	        final URL fURL = (port == 0 ? new URL( protocol, host, path ) : new URL( protocol, host, port, path ) );
	        final HTTPParameters params = new HTTPParameters(fURL, headers, requestMethod, options);
            runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        AsyncTask<HTTPParameters, Integer, Boolean> processTask = new ProcessHTTPGetTask(cdUserPtr, bSecure);
                        // The task is registered with the native side before it starts so that
                        // cancelHTTPProcess can reach it. ProcessHTTPGetTask clears the
                        // registration when it cancels or finishes.
                        CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, processTask);
                        processTask.execute(params);
                    } catch (Exception e) {
                        Log.e(TAG, "Error attempting ProcessHTTPGetTask()" + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error in postHTTPContent()" + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }
    }

    /**
     * cancelHTTPProcess()
     *
     * Cancels HTTP process that is running (or triggered but not yet run), by calling the cancel() method
     * on its instance.
     *
     */
    public void cancelHTTPProcess(Object task, boolean mayInterruptIfRunning) {
        // The task must be a ProcessHTTPGetTask; any other object throws ClassCastException. POST
        // tasks are never registered, so they cannot be cancelled this way.
        if (null != task)
            ((ProcessHTTPGetTask)task).cancel(mayInterruptIfRunning);
    }

    /**
     * getSystemInt()
     *
     * Called by the C++ side to get a selected piece of system information that it needs.
     *
     */

    final public int ANDROID_INT_ROTATION         = 1;
	final public int ANDROID_INT_STATUS_BAR_TOP   = ANDROID_INT_ROTATION + 1;
	final public int ANDROID_INT_TITLE_BAR_TOP    = ANDROID_INT_STATUS_BAR_TOP + 1;
	final public int ANDROID_INT_PADDING_TOP      = ANDROID_INT_TITLE_BAR_TOP + 1;
	final public int ANDROID_INT_DISPLAY_WIDTH    = ANDROID_INT_PADDING_TOP + 1;
	final public int ANDROID_INT_DISPLAY_HEIGHT   = ANDROID_INT_DISPLAY_WIDTH + 1;
	final public int ANDROID_INT_NUM_CPU_CORES    = ANDROID_INT_DISPLAY_HEIGHT + 1;
	final public int ANDROID_INT_RAM_AVAILABLE    = ANDROID_INT_NUM_CPU_CORES + 1;
	final public int ANDROID_INT_VERSION_CODE     = ANDROID_INT_RAM_AVAILABLE + 1;
	final public int ANDROID_INT_SDK_VERSION      = ANDROID_INT_VERSION_CODE + 1;
	final public int ANDROID_INT_FACEBOOK_VERSION = ANDROID_INT_SDK_VERSION + 1;
	final public int ANDROID_INT_SCREEN_ORIENTATION = ANDROID_INT_FACEBOOK_VERSION + 1;

    /**
     * Request IDs start at 1 and each adds 1 to the one before, so inserting a constant renumbers
     * every later one. The native side must use the same numbering, so new IDs go at the end. An
     * unknown ID, or a failed lookup, returns -1.
     */
    public int getSystemInt(int requestID) {
        int result = -1;
        switch (requestID) {
            case ANDROID_INT_ROTATION:
                result = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                break;
            case ANDROID_INT_STATUS_BAR_TOP: {
                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                result = rectangle.top;
                } break;
            case ANDROID_INT_TITLE_BAR_TOP: {
                Window window = getWindow();
                result = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                } break;
            case ANDROID_INT_PADDING_TOP: {
                Window window = getWindow();
                result = window.getDecorView().getPaddingTop();
                } break;
	        case ANDROID_INT_DISPLAY_WIDTH: {
		        DisplayMetrics metrics = new DisplayMetrics();
		        // From API 17 the real metrics include system bars, so the size is the full panel
		        // rather than the app area.
		        if (Build.VERSION.SDK_INT >= 17) {
			        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		        } else {
			        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        }
		        result = metrics.widthPixels;
	        } break;
	        case ANDROID_INT_DISPLAY_HEIGHT: {
		        DisplayMetrics metrics = new DisplayMetrics();
		        if (Build.VERSION.SDK_INT >= 17) {
			        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		        } else {
			        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        }
		        result = metrics.heightPixels;
	        } break;
	        case ANDROID_INT_NUM_CPU_CORES: {
                class CpuFilter implements FileFilter {
                    @Override
                    public boolean accept(File pathname) {
		                // Counts only entries named "cpu" plus one digit, so the result ranges
		                // from 0 to 10. If the directory cannot be listed, listFiles returns null
		                // and the fallback is 1.
		                return Pattern.matches("cpu[0-9]", pathname.getName());
                    }
                }
	            try {
		            File dir = new File("/sys/devices/system/cpu/");
	                File[] files = dir.listFiles(new CpuFilter());
		            result = files.length;
	            } catch (Exception e) {
		            result = 1;
	            }
            } break;
	        case ANDROID_INT_RAM_AVAILABLE: {
		        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		        activityManager.getMemoryInfo(memInfo);
		        // Bytes are converted to whole MiB, for example 3,221,225,472 gives 3072.
		        result = (int)(memInfo.availMem / (1024 * 1024));
	        } break;
            case ANDROID_INT_VERSION_CODE:
                try {
                    result = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;
                } catch (Exception e) {
                    Log.e(TAG, "Error in getSystemInt():" + e.toString());
                    Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                }
                break;
	        case ANDROID_INT_SDK_VERSION:
	            result = android.os.Build.VERSION.SDK_INT;
	            break;
	        case ANDROID_INT_FACEBOOK_VERSION:
		        try {
			        result = getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
		        } catch (Exception e) {
			        Log.e(TAG, "Error in getSystemInt():" + e.toString());
			        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		        }
		        break;
            case ANDROID_INT_SCREEN_ORIENTATION:
                try {
                    Context ctx = getApplicationContext();
                    PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
                    ActivityInfo [] activities = pi.activities;
                    // Reports the orientation declared for the first activity in the manifest.
                    if (activities.length > 0)
                        result = activities[0].screenOrientation;
                } catch (Exception e) {
	                Log.e(TAG, "Error in getSystemInt() " + e.toString());
	                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                }
                break;
        }
        return result;
    }

	final public int ANDROID_LONG_DOWNLOAD_CACHE_SIZE = 1;
    final public int ANDROID_LONG_TOTAL_KERNEL_MEMORY = ANDROID_LONG_DOWNLOAD_CACHE_SIZE + 1;

    public long getSystemLong(int requestID) {
        long result = -1;
        switch (requestID) {
            case ANDROID_LONG_DOWNLOAD_CACHE_SIZE: {
                File downloadDirectory = Environment.getDownloadCacheDirectory();
                StatFs isDir = new StatFs(downloadDirectory.getPath());
                int availBlocks = isDir.getAvailableBlocks();
                final int RESERVED_SIZE_EXTRA_BLOCKS = 4;
                // Four blocks are held back. For example, 1000 free blocks of 4096 bytes give
                // (1000 - 4) * 4096 = 4,079,616. Fewer than 4 free blocks gives a negative value.
                result = ((long) availBlocks - RESERVED_SIZE_EXTRA_BLOCKS) * isDir.getBlockSize();
            }   break;
            case ANDROID_LONG_TOTAL_KERNEL_MEMORY:
                if (Build.VERSION.SDK_INT >= 16) {
	                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	                ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
	                activityManager.getMemoryInfo(memInfo);
	                result = memInfo.totalMem;
                } else {
                    // Below API 16 totalMem does not exist, so a fixed 536,870,912 bytes (512 MiB)
                    // is reported.
                    result = 512L*1024L*1024L;
                }
                break;
        }
        return result;
    }

	/**
	 * These constants follow the same numbering rule as the int IDs: start at 1, add 1 each, and
	 * append new ones at the end.
	 */
	final public int ANDROID_STR_INTERNAL_PATH            = 1;
	final public int ANDROID_STR_EXTERNAL_PATH            = ANDROID_STR_INTERNAL_PATH + 1;
	final public int ANDROID_STR_MODEL                    = ANDROID_STR_EXTERNAL_PATH + 1;
	final public int ANDROID_STR_PRODUCT                  = ANDROID_STR_MODEL + 1;
	final public int ANDROID_STR_MANUFACTURER             = ANDROID_STR_PRODUCT + 1;
	final public int ANDROID_STR_ANDROID_ID               = ANDROID_STR_MANUFACTURER + 1;
	final public int ANDROID_STR_LANGAUGE                 = ANDROID_STR_ANDROID_ID + 1;
	final public int ANDROID_STR_COUNTRY                  = ANDROID_STR_LANGAUGE + 1;
	final public int ANDROID_STR_APP_VERSION              = ANDROID_STR_COUNTRY + 1;
	final public int ANDROID_STR_DOWNLOADS_DIR            = ANDROID_STR_APP_VERSION + 1;
	final public int ANDROID_STR_RANDOM_UUID              = ANDROID_STR_DOWNLOADS_DIR + 1;
	final public int ANDROID_STR_PACKAGE_NAME             = ANDROID_STR_RANDOM_UUID + 1;
	final public int ANDROID_STR_APK_KEY_HASH             = ANDROID_STR_PACKAGE_NAME + 1;
	final public int ANDROID_STR_OS_VERSION               = ANDROID_STR_APK_KEY_HASH + 1;
	final public int ANDROID_STR_OS_CODENAME              = ANDROID_STR_OS_VERSION + 1;
	final public int ANDROID_STR_BRAND                    = ANDROID_STR_OS_CODENAME + 1;
	final public int ANDROID_STR_CPU_ABI                  = ANDROID_STR_BRAND + 1;
	final public int ANDROID_STR_CPU_ABI2                 = ANDROID_STR_CPU_ABI + 1;
	final public int ANDROID_STR_DISPLAY                  = ANDROID_STR_CPU_ABI2 + 1;
	final public int ANDROID_STR_KEYBOARD                 = ANDROID_STR_DISPLAY + 1;
	final public int ANDROID_STR_INSTALLER                = ANDROID_STR_KEYBOARD + 1;
	final public int ANDROID_STR_LANGUAGE_SCRIPT          = ANDROID_STR_INSTALLER + 1;
	final public int ANDROID_STR_LOCALE_LIST              = ANDROID_STR_LANGUAGE_SCRIPT + 1;
	final public int ANDROID_STR_DEVICE                   = ANDROID_STR_LOCALE_LIST + 1;

    public String getSystemString(int requestID) {
        // An unknown ID, and ANDROID_STR_ANDROID_ID, return "". Some system lookups below can
        // return null instead.
        String result = "";
        switch (requestID) {
            case ANDROID_STR_INTERNAL_PATH:
                result = getApplicationContext().getFilesDir().getAbsolutePath();
                break;
            case ANDROID_STR_EXTERNAL_PATH:
                // getExternalFilesDir returns null when shared storage is unavailable, and this
                // line then throws NullPointerException.
                result = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
                break;
            case ANDROID_STR_MODEL:
                result = android.os.Build.MODEL;
                break;
            case ANDROID_STR_PRODUCT:
                result = android.os.Build.PRODUCT;
                break;
            case ANDROID_STR_MANUFACTURER:
                result = android.os.Build.MANUFACTURER;
                break;
            case ANDROID_STR_ANDROID_ID:
                break;
            case ANDROID_STR_LANGAUGE:
                result = Locale.getDefault().getLanguage();
                break;
            case ANDROID_STR_COUNTRY:
                result = Locale.getDefault().getCountry();
                break;
            case ANDROID_STR_APP_VERSION:
                try {
                    result = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception e) {
                    Log.e(TAG, "Error in getSystemString():" + e.toString());
                    Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                }
                break;
            case ANDROID_STR_DOWNLOADS_DIR: {
                    File downloadDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
                    // The public Downloads directory is created if absent; mkdirs failing is not
                    // checked.
                    downloadDir.mkdirs();
                    result = downloadDir.getAbsolutePath();
                }
                break;
            case ANDROID_STR_RANDOM_UUID:
                result = UUID.randomUUID().toString();
                break;
            case ANDROID_STR_PACKAGE_NAME:
                result = getApplicationContext().getPackageName();
                break;
            case ANDROID_STR_APK_KEY_HASH:
                try
                {
                    final PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                    for (Signature signature : packageInfo.signatures)
                    {
                        // "SHA" resolves to SHA-1, giving a 20-byte digest per signing
                        // certificate.
                        MessageDigest sha = MessageDigest.getInstance("SHA");
                        sha.update(signature.toByteArray());
                        if (result.length() > 0)
                            result += ",";
                        // Base64.DEFAULT ends with a newline, which trim() removes. Several
                        // signatures are joined with commas.
                        result = (result + Base64.encodeToString(sha.digest(), Base64.DEFAULT)).trim();
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    result = "NameNotFoundException";
                }
                catch (NoSuchAlgorithmException e)
                {
                    result = "NoSuchAlgorithmException";
                }
                break;
	        case ANDROID_STR_OS_VERSION:
                result = Build.VERSION.RELEASE;
                break;
	        case ANDROID_STR_OS_CODENAME:
		        result = Build.VERSION.CODENAME;
		        break;
	        case ANDROID_STR_BRAND: // e.g. "samsung"
		        result = Build.BRAND;
		        break;
	        case ANDROID_STR_CPU_ABI:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop, every supported ABI is listed joined by ";", for example
                    // "arm64-v8a;armeabi-v7a;armeabi".
                    result = TextUtils.join(";", Build.SUPPORTED_ABIS);
                } else {
                    result = Build.CPU_ABI;
                }
		        break;
	        case ANDROID_STR_CPU_ABI2:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    result = Build.CPU_ABI2;
                }
		        break;
	        case ANDROID_STR_DISPLAY:
                result = Build.DISPLAY; // e.g. "JOP40D"
		        break;
	        case ANDROID_STR_KEYBOARD:
                result = Settings.Secure.getString( getApplicationContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD );
		        break;
	        case ANDROID_STR_INSTALLER:
                PackageManager packageMgr = getApplicationContext().getPackageManager();
                // This is null when no installer recorded the package, for example after a
                // sideload.
                result = packageMgr.getInstallerPackageName(getApplicationContext().getPackageName());
		        break;
	        case ANDROID_STR_LANGUAGE_SCRIPT:
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			        result = Locale.getDefault().getScript();
		        } else {
			        // Below Lollipop there is no getScript(), so this returns the locale's display
			        // name instead, for example "English (United States)".
			        result = Locale.getDefault().getDisplayName();
		        }
		        break;
	        case ANDROID_STR_LOCALE_LIST:
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			        // Below API 24 this stays "". Otherwise it returns BCP 47 tags joined by
			        // commas, for example "en-US,fr-FR".
			        result = LocaleList.getAdjustedDefault().toLanguageTags();
		        }
		        break;
	        case ANDROID_STR_DEVICE:
		        result = Build.DEVICE; // e.g. bullhead
		        break;
        }
        return result;
    }

    /**
     * getActivityInfo
     *
     * Called by the C++ side to determine if the given package is installed.
     *
     */
    public boolean getActivityInfo(String activityClass) {
        boolean result = false;
        try {
            // The argument is looked up as a package name; NameNotFoundException means it is not
            // installed.
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(activityClass, PackageManager.GET_ACTIVITIES );
            if (null != packageInfo)
                result = true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // package not installed
        }
        return result;
    }

    /**
     * isNetworkAvailable - Checks for connectivity via WiFi/3G.
     */
    public boolean isNetworkAvailable() {
	    // Without ACCESS_NETWORK_STATE nothing can be queried, and this reports true.
	    if (PackageManager.PERMISSION_GRANTED != getApplicationContext().getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, "com.dorralio.mynba2k20")) {
		    Log.e(TAG, "isNetworkAvailable(): ACCESS_NETWORK_STATE permission NOT granted!");
		    return true;
	    }
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    // first try for the active connection
	    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    // An active network decides the answer on its own; the Wi-Fi and mobile fallback is used
	    // only when there is none.
	    if (null != activeNetwork) {
		    return activeNetwork.isConnected();
	    } else {
		    // if no active connectivity testing in place, try to find a connection manually
		    NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    boolean result = false;
		    if (wifiNetwork != null && wifiNetwork.isConnected()) {
			    result = true;
		    }
		    if (mobileNetwork != null && mobileNetwork.isConnected()) {
			    result = true;
		    }
		    return result;
	    }
    }

	/**
	 * isUsingWiFi
	 *
	 * Returns true if we're actively connected via a non-cellular network, and false if not.
	 */
	public boolean isUsingWiFi() {
		if (PackageManager.PERMISSION_GRANTED != getApplicationContext().getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, "com.dorralio.mynba2k20")) {
			Log.e(TAG, "isUsingWiFi(): ACCESS_NETWORK_STATE permission NOT granted!");
			return true;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null || !activeNetwork.isConnected())
			return false;
		// Any connected type outside the mobile list counts as true, so Ethernet or Bluetooth
		// tethering also report true.
		boolean cellularUsed =
						(ConnectivityManager.TYPE_MOBILE == activeNetwork.getType() ||
						 ConnectivityManager.TYPE_MOBILE_DUN == activeNetwork.getType() ||
						 ConnectivityManager.TYPE_MOBILE_HIPRI == activeNetwork.getType() ||
						 ConnectivityManager.TYPE_MOBILE_MMS == activeNetwork.getType() ||
						 ConnectivityManager.TYPE_MOBILE_SUPL == activeNetwork.getType());
		return !cellularUsed;
	}

    /**
     * getSystemBool()
     *
     * Called by the C++ side to get a specified boolean when needed.
     *
     */

	final public int ANDROID_BOOL_EXT_STORAGE_AVAIL   = 1;
	final public int ANDROID_BOOL_EXT_STORAGE_WRITABLE = ANDROID_BOOL_EXT_STORAGE_AVAIL + 1;
	final public int ANDROID_BOOL_NETWORK_AVAIL       = ANDROID_BOOL_EXT_STORAGE_WRITABLE + 1;
	final public int ANDROID_BOOL_IS_FINISHING        = ANDROID_BOOL_NETWORK_AVAIL + 1;
	final public int ANDROID_BOOL_IS_DEBUGGABLE       = ANDROID_BOOL_IS_FINISHING + 1;
	final public int ANDROID_BOOL_IS_FIRST_RUN        = ANDROID_BOOL_IS_DEBUGGABLE + 1;

    public boolean getSystemBool(int requestID) {
        boolean result = false;
        switch (requestID) {
            case ANDROID_BOOL_EXT_STORAGE_AVAIL: {
                String storageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    result = true;
                }
            }   break;
            case ANDROID_BOOL_EXT_STORAGE_WRITABLE:
                result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                break;
            case ANDROID_BOOL_NETWORK_AVAIL:
                result = isNetworkAvailable();
                break;
            case ANDROID_BOOL_IS_FINISHING:
                result = this.isFinishing();
                break;
            case ANDROID_BOOL_IS_DEBUGGABLE:
                result = (0 != (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                break;
            case ANDROID_BOOL_IS_FIRST_RUN:
	        {
		        SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
		        // The first-run test depends only on whether the key exists; the stored false is
		        // never read.
		        if (!preferences.contains(PREF_FIRST_RUN)) {
			        SharedPreferences.Editor editor = preferences.edit();

			        // only triggered upon first run
			        result = true;

			        editor.putBoolean(PREF_FIRST_RUN, false);

			        // commit() writes synchronously, so a crash just after the first call does not
			        // make the next launch report a first run again.
			        editor.commit();
		        }
	        }	break;
        }
        return result;
    }

    /**
     * getSystemFloat
     *
     * Called by the C++ side to get a specified float when needed.
     *
     */

    final public int ANDROID_FLOAT_XDPI = 1;
    final public int ANDROID_FLOAT_YDPI = ANDROID_FLOAT_XDPI + 1;

    public float getSystemFloat(int requestID) {
        float result = 0.0f;
        switch (requestID) {
            case ANDROID_FLOAT_XDPI: {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                // xdpi and ydpi are the panel's physical densities. An unknown ID returns 0.0.
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                result = displayMetrics.xdpi;
            }   break;
            case ANDROID_FLOAT_YDPI: {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                result = displayMetrics.ydpi;
            }   break;
        }
        return result;
    }

    /**
     * getSystemFeaturesJSON
     *
     * Returns a JSON-formatted string that details the system features reported by the package manager
     * on the device.
     *
     */
    public String getSystemFeaturesJSON() {
        PackageManager pm = getApplicationContext().getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        JSONArray jsonArray = new JSONArray();
        for (FeatureInfo f : features) {
            final JSONObject obj = new JSONObject();
	        try {
		        obj.put("flags", f.flags);
                // features without a name report reqGlEsVersion instead, so provide a consistent JSON format
                if (f.name != null) {
                    obj.put("name", f.name);
                    obj.put("GLESversion", 0);
                } else {
                    obj.put("name", "");
                    // reqGlEsVersion packs the major version in the high 16 bits, so OpenGL ES 3.2
                    // is 0x00030002, or 196610.
                    obj.put("GLESversion", f.reqGlEsVersion);
                }
                // API < 24 didn't handle version, so just send 0 
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    obj.put("version", f.version);
                } else {
                    obj.put("version", 0);
                }
	        } catch( JSONException ex ) {
		        Log.e(TAG, "Unable to add feature properties to JSONObject", ex);
	        }
	        jsonArray.put(obj);
        }
        return jsonArray.toString();
    }

	/**
	 * hasSharedPref
	 *
	 * Returns true if a preference exists with the given name, and false if not.
	 */
	public boolean hasSharedPref(String name) {
		SharedPreferences loginRequest = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
		return loginRequest.contains(name);
	}

    /**
     * getSharedPrefInt
     *
     * Returns integer value corresponding to the given name. If no such name
     * exists, the defaultValue supplied is returned.
     */
    public int getSharedPrefInt(String name, int defaultValue) {
        SharedPreferences loginRequest = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
        return loginRequest.getInt(name, defaultValue);
    }

    /**
     * putSharedPrefInt
     *
     * Puts/overrides a private integer preference value with the given name to
     * the given integer value
     */
    public void putSharedPrefInt(String name, int value) {
        Context appContext = getApplicationContext(); 
	    SharedPreferences loginRequest = appContext.getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginRequest.edit();
        editor.putInt(name, value);
        // apply() writes asynchronously, unlike the commit() used for the first-run flag.
        editor.apply();
    }

	/**
	 * getSharedPrefString
	 *
	 * Returns string value corresponding to the given name. If no such name
	 * exists, the defaultValue supplied is returned.
	 */
	public String getSharedPrefString(String name, String defaultValue) {
		SharedPreferences loginRequest = getApplicationContext().getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
		return loginRequest.getString(name, defaultValue);
	}

	/**
	 * putSharedPrefString
	 *
	 * Puts/overrides a private string preference value with the given name to
	 * the given string value
	 */
	public void putSharedPrefString(String name, String value) {
		Context appContext = getApplicationContext();
		SharedPreferences loginRequest = appContext.getSharedPreferences(PREF_PRIVATE_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = loginRequest.edit();
		editor.putString(name, value);
		editor.apply();
	}

    public final String PREF_PRIVATE_ID = "CD_PRIVATE_PREFS";
	public final String PREF_FIRST_RUN = "FIRST_RUN";

    /**
     * Checks if external storage is available to at least read
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Checks if external storage is available for read and write
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * getInternalPath()
     *
     * Returns a path suitable for use as a writable path.
     */
    public String getInternalPath()
    {
        return getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * getExternalPath()
     *
     * Returns a path suitable for use as a writable path.
     */
    public String getExternalPath()
    {
        return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * displayFatalError
     *
     * Pops up an error message with the given text and a button to cause an exit
     * when pushed.  Meant for used with fatal errors.
     */
    public void displayFatalError(String fMessage) {
        final Activity fActivity = this;
        final String sMessage = fMessage;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                builder.setMessage(sMessage);
                builder.setCancelable(false);
                builder.setPositiveButton(
                        R.string.bad_install_close,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The button only notifies the native side with 26 and true; the
                                // activity is not closed here.
                                CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_EXIT_GAME, true);
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * displayAlert
     * Produces a message box style alert with up to two buttons corresponding to two strings
     * passed into this method. If the second button's string is empty then that button will not be added.
     * Only when a cancel text is present will the messagebox be cancellable.
     * @param messageText - The text to display.
     * @param button1Text - Text for the first button.
     * @param button2Text - Text for the second button. If empty, it is not added.
     * @param cancelText - If non-empty, the dialog can be cancelled.
     * @param titleText - Text for the title. If empty, it is not added.
     */
    public void displayAlert(String messageText, String button1Text, String button2Text, String cancelText, String titleText)
    {
        final String fButton1Text = button1Text;
        final String fButton2Text = button2Text;
        final String fCancelText = cancelText;
        final String fTitleText = titleText;
        final String fMessageText = messageText;
        final Activity fActivity = this;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                builder.setMessage(fMessageText);
                // All strings must be non-null, because length() is called on each.
                if (fTitleText.length() > 0)
                    builder.setTitle(fTitleText);
                
                final boolean bCancelable = (fCancelText.length() > 0);
                // A non-cancelable dialog ignores the back button and outside taps, so only a
                // button can close it.
                builder.setCancelable(bCancelable);
                builder.setPositiveButton(fButton1Text,
					    new DialogInterface.OnClickListener()
					    {
						    public void onClick(DialogInterface dialog, int which)
						    {
                                // Result 57 carries 1 for the first button, 2 for the second and 3
                                // for a cancel.
                                CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_ALERT_BUTTON_PRESS, 1L);
						    }
					    });
                if (fButton2Text.length() > 0)
                {
                    builder.setNegativeButton(fButton2Text,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_ALERT_BUTTON_PRESS, 2L);
                                }
                            });
                }
                // bCancelable doesn't actually give us a Cancel button, just an option to ignore the whole box.
                if (bCancelable)
                {
                    builder.setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialog)
                                {
                                    CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_ALERT_BUTTON_PRESS, 3L);
                                }
                            });
                    }
                builder.create().show();
            }
        });
    }

    /**
     * triggerFinish()
     * Triggers a run-time quit by calling the activity's finish() method.
     *
     */
    public void triggerFinish() {
        final Activity fActivity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                fActivity.finish();
            }
        });
    }

	/**
	 * goToAppSettings()
	 * Launches the Android Application Settings activity to allow a use to configure additional
	 * app permissions and other app-specific details.
	 */
	public void goToAppSettings() {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
	}

    /**
     * openWebBrowser()
     *
     * Opens the given URL, either in the embedded web view or in the default web browser. Returns true.
     */
    public boolean openWebBrowser(String button1Text, boolean embedded) {
        final String finalURL = button1Text;
        final Activity fActivity = this;
        final Uri finalUri = Uri.parse(button1Text);
        final boolean finalEmbedded = embedded;

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (finalEmbedded) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, finalUri, fActivity, CDWebViewActivity.class);

						Bundle params = new Bundle();
						params.putString("param_url", finalURL);
						intent.putExtras(params);

						fActivity.startActivity(intent);
					} catch (Exception e) {
						Log.e(TAG, "openWebBrowser(" + finalURL + ") failed!");
					}
                } else {
                    // ACTION_VIEW lets the OS choose the handler for us
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, finalUri);
                    fActivity.startActivity(viewIntent);
                }
            }
        });

        // Returns true even when the launch fails, because the launch happens later on the UI
        // thread.
        return true;
    }

    // determines if a browser is available to handle the url
    public boolean hasBrowserIntent(String button1Text)
    {
        final Uri finalUri = Uri.parse(button1Text);
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(finalUri);

        PackageManager packageManger = getApplicationContext().getPackageManager();
        // MATCH_DEFAULT_ONLY counts only handlers that accept CATEGORY_DEFAULT, which are the ones
        // startActivity can pick.
        List<ResolveInfo> list = packageManger.queryIntentActivities(viewIntent,  PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0)
           return true;
        return false;
    }

    // Returns TRUE if the device has an app installed that handles multi-part rfc822 messages
    public boolean isMailClientPresent()
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        PackageManager pm = getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(emailIntent, 0);

        if (resolveInfos.size() == 0)
           return false;
        return true;
    }

    /**
     * allowDeviceToSleep()
     * This function permits, or disallows, an Android device to sleep when not actively being interacted with.
     * There are two accepted values, true to allow sleeping, false to prevent sleep.
     */
    public void allowDeviceToSleep(boolean bAllow) {
        final boolean finalAllow = bAllow;
        final Activity fActivity = this;

        runOnUiThread(new Runnable() {
            public void run() {
                Window thisWindow = fActivity.getWindow();
                if (thisWindow == null)
                    return;
                // FLAG_KEEP_SCREEN_ON holds only while this window is visible; it is not a
                // system-wide wake lock.
                if (finalAllow) {
                    thisWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    thisWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }

    private class SoftKeyboardResult extends ResultReceiver {
        public SoftKeyboardResult() {
            // A null handler makes onReceiveResult run on whatever thread sends the result, not on
            // the UI thread.
            super(null);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Forwards the InputMethodManager result code, for example RESULT_SHOWN, under ID 31.
            CDAndroidNativeCalls.deliverLong(CDAndroidNativeCalls.ANDROID_DELIVER_SOFT_KEYBOARD_RESULT, resultCode);
        }
    }

    public final SoftKeyboardResult mKeyboardResultRecv = new SoftKeyboardResult();

    public void setInputType(int inputType) {}

    /**
     * controlSoftKeyboard()
     *
     * Shows or hides the soft keyboard, depending on the value of fShow.
     *
     */
    public void controlSoftKeyboard(boolean fShow, int fFlags, int inputType)
    {
        final int finalFlags = fFlags;
        final boolean finalShow = fShow;
        // The view is captured on the calling thread. A null view is caught on the UI thread and
        // the call does nothing.
        final View fView = LifeCycleEvents.getGameInstance().getCurrentView();
        final Activity fActivity = this;
        final int nInputType = inputType;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                InputMethodManager inputMgr = (InputMethodManager)fActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (fView == null || inputMgr == null) {
                    Log.i(TAG, "CDAndroidJavaUtils::controlSoftKeyboard() fView == null || inputMgr == null!");
                    return;
                }
                if (finalShow) {
                    setInputType(nInputType); // hook for subclasses to adjust input parameters
                    fView.setFocusable(true);
                    fView.setFocusableInTouchMode(true);
                    fView.requestFocus();
	                // restartInput makes the IME pick up the new input type before the keyboard is
	                // shown.
	                inputMgr.restartInput(fView);
                    inputMgr.showSoftInput(fView, finalFlags, mKeyboardResultRecv);
                } else {
                    inputMgr.hideSoftInputFromWindow(fView.getWindowToken(), finalFlags, mKeyboardResultRecv);
                }
            }
        });
    }

    /**
     * sendEmail()
     * Pops up a chooser that allows the user to send an email with the given subject, body and
     * destination. In case the string attachmentContent is not null it will be turned to a file and
     * attached to the email.
     *
     */
    public void sendEmail(String messageSubject, String messageBody, String messageDestination, String attachmentContent)
    {
        /* Construct an e-mail message */
        final Intent fEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
        fEmailIntent.setType("message/rfc822");
        
        fEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{messageDestination});
        fEmailIntent.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
        fEmailIntent.putExtra(Intent.EXTRA_TEXT, messageBody.subSequence(0, messageBody.length()));

        if (attachmentContent != null) {
            try {
                // The attachment file is written before the chooser opens. A failure here still
                // sends the mail, just without the attachment.
                final File cdTempFile = File.createTempFile("cdemail", ".txt", getApplicationContext().getExternalFilesDir(null));
                FileWriter writer = new FileWriter(cdTempFile);
                writer.write(attachmentContent);
                writer.close();
                cdTempFile.deleteOnExit();

                Uri fileUri = null;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
					fileUri = Uri.fromFile(cdTempFile);
                } else {
                    fileUri = FileProvider.getUriForFile(this, "com.dorralio.mynba2k20.provider", cdTempFile);
                }
	            fEmailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            } catch (Exception e) {
                Log.i(TAG, "sendEmail Exception: " + e.toString());
            }
        }

        final Activity fActivity = this;
        
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    fActivity.startActivity(Intent.createChooser(fEmailIntent, "Sending e-mail..."));
                }
                catch (ActivityNotFoundException ex) 
                {
                    Toast.makeText(fActivity, "There are no e-mail clients installed.", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    Log.i(TAG, "sendEmail startActivity Exception: " + e.toString());
                }
            }
        });

    }


    // used by textAsBitmap functions below
    /**
     * setUpTextPaint()
     *
     * Creates a paint for the text that is to be drawn. Used primarily by textAsBitmap, below.
     *
     * @param textSize
     * @param fontFamily
     * @param isBold
     * @param isItalic
     * @return textPaint
     */
    private TextPaint setUpTextPaint(int textSize, int fontFamily, boolean isBold, boolean isItalic)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int fontStyle = (isBold ? Typeface.BOLD : Typeface.NORMAL) | (isItalic ? Typeface.ITALIC : Typeface.NORMAL);

        if (mFontMap == null)
            mFontMap = new HashMap<>();

        // The cache key packs the family into bits 0-1, bold into 4 and italic into 8. For
        // example, serif bold italic gives 2 | 4 | 8 = 14.
        int typeKey = fontFamily & 3;
        if (isBold)
            typeKey |= 4;
        if (isItalic)
            typeKey |= 8;

        Typeface type;
        if (mFontMap.containsKey(typeKey))
            type = mFontMap.get(typeKey);
        else {
            switch (fontFamily) {
                case 1: type = Typeface.create(Typeface.MONOSPACE, fontStyle); break;
                case 2: type = Typeface.create(Typeface.SERIF, fontStyle);     break;
                case 3: type = Typeface.create(Typeface.SANS_SERIF, fontStyle); break;
                case 0:
                default:
                    type = Typeface.create(Typeface.DEFAULT, fontStyle);    break;
            }
            mFontMap.put(typeKey, type);
        }

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float tempSize = textSize * displayMetrics.density;
        float actSize = 0;

        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(type);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        // Starts at textSize times density and shrinks 1 px per pass until descent - ascent is no
        // more than textSize. With textSize 20 and density 2 it starts at 40. The loop always runs
        // at least once.
        do {
            textPaint.setTextSize(tempSize);
            actSize = textPaint.descent() - textPaint.ascent();
            tempSize = tempSize - 1;
        } while (actSize > textSize);

        return textPaint;
    }

    /**
     * textAsBitmap
     *
     * constructs a Bitmap image containing a string.
     *
     */

	public int[] textAsBitmap(final String text,
							  final int textSize,
							  final int alpha,
							  final int red,
							  final int green,
							  final int blue,
							  final int fontFamily,
							  final boolean isBold,
							  final boolean isItalic,
							  final int charBounds,
							  final int kMaxHeight,
							  final int leftBoundary,
							  final int bottomY)
    {
        final int textColor = Color.argb(alpha, red, green, blue);
        final TextPaint textPaint = setUpTextPaint(textSize, fontFamily, isBold, isItalic);
        textPaint.setColor(textColor);

	    // Create a string representing the character on a bitmap of the max width and height
        final Bitmap glyphBitmap = Bitmap.createBitmap(charBounds, kMaxHeight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(glyphBitmap);
        // The baseline sits at -ascent, so the tallest glyph touches row 0.
        mCanvas.drawText(text, leftBoundary, -textPaint.ascent(), textPaint);

        // need two extra ints, first is width, second is height
        final int [] fontBmp = new int [charBounds * kMaxHeight + 2];
        // The first two ints are the width and height, and the ARGB pixels follow row by row. For
        // example, 32 x 40 gives 1282 ints.
        fontBmp[0] = charBounds;
        fontBmp[1] = kMaxHeight;

        // Fill fontBmp with pixels from glyphBitmap starting at fontBmp[2]
        glyphBitmap.getPixels(fontBmp, 2, charBounds, 0, 0, charBounds, kMaxHeight);

        // bitmap can be recycled now that we have it in the array
        glyphBitmap.recycle();

        return fontBmp;
    }

    /**
     * textAsGreyBitmap
     *
     * constructs a Bitmap image containing a string.
     * Uses ALPHA_8 configuration.
     *
     */

	public byte[] textAsGreyBitmap(final String text,
								   final int textSize,
								   final int alpha,
								   final int red,
								   final int green,
								   final int blue,
								   final int fontFamily,
								   final boolean isBold,
								   final boolean isItalic,
								   final int charBounds,
								   final int kMaxHeight,
								   final int leftBoundary,
								   final int bottomY)
    {
    final int textColor = Color.argb(alpha, red, green, blue);
    final TextPaint textPaint = setUpTextPaint(textSize, fontFamily, isBold, isItalic);
    textPaint.setColor(textColor);

    // Create a string representing the character on a bitmap of the max width and height
    final Bitmap glyphBitmap = Bitmap.createBitmap(charBounds, kMaxHeight, Bitmap.Config.ALPHA_8);
    Canvas mCanvas = new Canvas(glyphBitmap);
    mCanvas.drawText(text, leftBoundary, -textPaint.ascent(), textPaint);

    // Set up byte array to hold bitmap data
    ByteBuffer b = ByteBuffer.allocate(charBounds * kMaxHeight);
    // ALPHA_8 keeps one byte of coverage per pixel, so the RGB arguments have no effect on the
    // output.
    glyphBitmap.copyPixelsToBuffer(b);
    final byte[] fontBmp = b.array();

    // no longer need the bitmap
    glyphBitmap.recycle();

    return fontBmp;
}

    /**
     * textAsBitmapDimensions
     *
     * Returns the width, height, ascent and descent of the passed-in string so that a bitmap of
     * the appropriate size can be made.
     *
     * @param text, the string to measure
     * @param textSize, the text size in pixels
     * @param fontFamily, 0 - default, 1 - monospace, 2 - serif, 3 - sans-serif
     * @param isBold, is the text bold?
     * @param isItalic, is the text italic?
     * @param charLimit, a maximum number of characters from 'text' to measure; -1 for all of it
     * @param preserveWhiteSpace, if false, trailing whitespace within charLimit is trimmed
     * @param isSizeEntire, not used
     * @return array of floats with the following fields: width, height, ascent, descent
     */

	public float[] textAsBitmapDimensions(final String text,
										  final int textSize,
										  final int fontFamily,
										  final boolean isBold,
										  final boolean isItalic,
										  int charLimit,
										  boolean preserveWhiteSpace,
										  boolean isSizeEntire) {
	    // if not preserving white space, cut the string lower than char limit if it ends in whitespace
	    String strToSize = text;
	    // A charLimit of -1, or one longer than the text, measures the whole text with no
	    // trimming.
	    if (charLimit != -1 && charLimit <= text.length()) {
		    int whiteSpaceLen = 0;
			if (!preserveWhiteSpace) {
				// For example, "Hi  " with charLimit 4 and preserveWhiteSpace false drops 2 spaces
				// and measures "Hi".
				while (whiteSpaceLen < charLimit && whiteSpaceLen < text.length() && Character.isWhitespace(text.charAt(charLimit - 1 - whiteSpaceLen)))
					++whiteSpaceLen;
			}
		    strToSize = text.substring(0, charLimit - whiteSpaceLen);
	    }

	    final TextPaint textPaint = setUpTextPaint(textSize, fontFamily, isBold, isItalic);
        // ascent is negative, so this is the full line height. For example, an ascent of -30 and a
        // descent of 8 give 38.
        float absDescent = textPaint.descent() - textPaint.ascent();

	    return new float[] {
			    (strToSize.length() == 0 ? 0.0f : textPaint.measureText(strToSize)),
			    absDescent,
			    textPaint.ascent(),
			    textPaint.descent()
	    };
    }

    /**
     * calculateWrapLength
     *
     * For a given string, breaks up the text by words and calculates whether the text should wrap. If so
     * it chooses the last word before overflow.  Assumes one line only (does not do multiple line layout).
     * Will truncate the text at maxChars if maxChars is not -1. Otherwise will go until text itself runs out.
     *
     * @param text, the string to measure
     * @param maxChars, the maximum number of characters to show
     * @param textSize, the text size in pixels
     * @param fontFamily, 0 - default, 1 - monospace, 2 - serif, 3 - sans-serif
     * @param isBold, is the text bold?
     * @param isItalic, is the text italic?
     * @param maxWidth, the max width in pixels to use
     * @param breakAtWord, if false, breaks at end of line itself
     * @param trimTrailingWS, skips whitespace that falls at the end of a line
     * @param keepWhiteSpace, not used
     * @param trimLeadingWS, not used
     * @return charCount (final char count, the return string is not actually constructed by this method)
     */

	public int calculateWrapLength(final String text,
								   final int maxChars,
								   final int textSize,
								   final int fontFamily,
								   final boolean isBold,
								   final boolean isItalic,
								   final float maxWidth,
								   boolean breakAtWord,
								   boolean trimTrailingWS,
								   boolean keepWhiteSpace,
								   boolean trimLeadingWS) {
    	// trim the text for maxChars now if it is provided
    	String newText = text;
    	if (maxChars != -1) {
		    // maxChars must be -1 or at most text.length(); a larger value throws
		    // StringIndexOutOfBoundsException.
		    newText = text.substring(0, maxChars);
	    }

        final TextPaint textPaint = setUpTextPaint(textSize, fontFamily, isBold, isItalic);

	    // charCount is a prefix length: each pass measures the first charCount characters, and
	    // charCount - 1 is the index of the character just examined.
	    int charCount = 1; // because position 0 is always nothing
        float wordPixelWidth = 0.0f;
	    int lastBreak = -1;
	    // The text must be non-empty here, or charAt(0) throws.
	    boolean inWord = !Character.isWhitespace(newText.charAt(0));

	    while (charCount <= newText.length() && wordPixelWidth < maxWidth) {
    	    // remember the position of the first whitespace after each word
    	    boolean whitespaceChar = Character.isWhitespace(newText.charAt(charCount - 1));
            if (inWord) {
            	if (whitespaceChar) {
            		inWord = false;
            		// lastBreak is the prefix length that ends with the first whitespace after a
            		// word, so lastBreak - 1 is that whitespace's index. For "ab cd", lastBreak is
            		// 3.
            		lastBreak = charCount;
    		    }
		    } else {
    	    	// If not in a word and find a non-space char we can assume we are in a word
    	    	if (!whitespaceChar)
                    inWord = true;
		    }
    	    wordPixelWidth = textPaint.measureText(newText.substring(0, charCount));
		    ++charCount;
	    }

	    // This undoes the final ++. When the loop stopped on width, charCount now includes the
	    // character whose measurement first reached maxWidth.
	    charCount--;

	    // the whole string fits
	    if (wordPixelWidth < maxWidth) {
	    	charCount = newText.length();
	    } else {
			if (breakAtWord) {
				// if using word wrap, we remove the entirety of the word that just pushed us out of bounds
				if (lastBreak != -1) {
					// This drops the partly fitting word along with the space before it. If no
					// whitespace was ever seen, the overflow count is kept.
					charCount = lastBreak - 1;
				}
		    }
			if (trimTrailingWS) {
				// skip all whitespace to the left of new word, including tabs or multiple spaces
				while (charCount < newText.length() && Character.isWhitespace(newText.charAt(charCount))) {
					// The returned count steps past the whitespace, so the next line starts at the
					// following word. The count can therefore cover characters beyond the fitting
					// width.
					charCount++;
				}
		    }
	    }

	    return charCount;
    }

    /**
     * performGarbageCollection()
     */

    public void performGarbageCollection()
    {
    	System.gc();
		System.runFinalization();
        // The second collection reclaims objects whose finalizers ran in runFinalization().
        System.gc();
    }

    /**
     * Alarm Notification methods
     */

    public final String PREF_ALARM_NOTIFICATIONS = "CD_ALARMS";

    /**
     * This always rebuilds mNotificationIDs from preferences, so the stored list and the in-memory
     * list match before any edit.
     */
    private void parseAlarmNotificationIDs() {
	    System.gc();
	    System.runFinalization();
	    System.gc();

	    mNotificationIDs = new ArrayList<>();
        Context context = getApplicationContext();
        // Both reading and writing of the alarm list lock the game instance, so a parse cannot
        // interleave with a commit.
        synchronized (LifeCycleEvents.getGameInstance()) {
            SharedPreferences preferences = context.getSharedPreferences(PREF_ALARM_NOTIFICATIONS, Context.MODE_PRIVATE);
            if (preferences == null)
                return;
            String alarmIDs = preferences.getString(PREF_ALARM_NOTIFICATIONS, "");
            if (alarmIDs == null)
                return;
            // IDs are stored as comma-separated hex, for example "a,ff" for 10 and 255. Empty
            // entries, such as the one from an empty string, are skipped.
            String alarmList[] = alarmIDs.toString().split(",", -1);
            for (String alarm : alarmList) {
                if (alarm.length() > 0)
                    mNotificationIDs.add(Integer.valueOf(alarm, 16));
            }
        }
    }

    private void commitAlarmNotificationIDs() {
        // The starting capacity allows 8 hex digits plus a comma per ID. Negative IDs round-trip
        // as well: -1 is written as "-1" and parsed back to -1.
        StringBuilder alarmSerialize = new StringBuilder(mNotificationIDs.size() * (8 + 1));

        boolean prependSeparator = false;
        for (int id : mNotificationIDs) {
            if (prependSeparator)
                alarmSerialize.append(",");
            else
                prependSeparator = true;

            alarmSerialize.append(Integer.toString(id, 16)); // stored in base 16
        }

        Context context = getApplicationContext();
        synchronized (LifeCycleEvents.getGameInstance()) {
            SharedPreferences preferences = context.getSharedPreferences(PREF_ALARM_NOTIFICATIONS, Context.MODE_PRIVATE);
            if (preferences == null)
                return;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_ALARM_NOTIFICATIONS, alarmSerialize.toString());
            editor.commit();
        }
    }

    /** Use this method to get the network IP address that can be used
     * by a host computer to find the game.
     *
     * @return a string containing the last non-loopback IPv4 address or "" if none
     */
    public String getIPAddress() {

        String resultString = "";

        try {
            final List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            if (null != networkInterfaces && networkInterfaces.size() > 0) {
                for (final NetworkInterface networkInterface : networkInterfaces) {
                    final List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                    if (null != inetAddresses && inetAddresses.size() > 0) {
                        for (final InetAddress inetAddress : inetAddresses) {
                            if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                                resultString = inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }

        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }

        return resultString;
    }

    /**
     * localNotificationRegister
     * Registers for a new notification to be delivered by the system after the given delay,
     * optionally repeating at that interval.
     */

	public boolean localNotificationRegister(String message, String smallText, String channelID, String priority, int nDays, int nHours, int nMinutes, int nSeconds, boolean repeating) {
		Context context = getApplicationContext();
		parseAlarmNotificationIDs();
		int maxID = 0;
		for (int id : mNotificationIDs)
			if (maxID < id)
				maxID = id;
		// A new ID is the largest stored ID plus one, so the first alarm gets 1 and IDs are not
		// reused while older ones are stored.
		final int notificationID = ++maxID;
		mNotificationIDs.add(notificationID);

		long timeout = 0;
		// Each count is widened to long before multiplying, so large counts do not overflow int; a
		// day is 86,400,000 ms. For example, 1 day and 2 hours give 86,400,000 + 7,200,000 =
		// 93,600,000. timeout adds 0.
		long totalMillis = (long) nDays * (1000 * 60 * 60 * 24) + timeout;
		totalMillis += (long) nHours * (1000 * 60 * 60) + timeout;
		totalMillis += (long) nMinutes * (1000 * 60) + timeout;
		totalMillis += (long) nSeconds * (1000) + timeout;

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(context, CDAlarmReceiver.class);
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("id", notificationID);
		notificationIntent.putExtra("channelID", channelID);
		notificationIntent.putExtra("priority", priority);
		// The notification ID is the request code, so each alarm gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras if that code is reused.
		PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (repeating) {
			// A repeating alarm uses the same delay for its first firing and as the interval
			// between firings.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + totalMillis, totalMillis, notificationPendingIntent);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + totalMillis, notificationPendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + totalMillis, notificationPendingIntent);
			}
		}
		commitAlarmNotificationIDs();

		return true;
	}

    /**
     * localNotificationRemoveAll
     * Cancels all upcoming notifications and clears the ones currently shown.
     */
    public boolean localNotificationRemoveAll() {
        Context context = getApplicationContext();
        try {
            parseAlarmNotificationIDs();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, CDAlarmReceiver.class);
            for (int id : mNotificationIDs) {
                // Extras are ignored when PendingIntents are matched, so an intent rebuilt with
                // the same class and the same request code finds the registered alarm.
                PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, 0);
                alarmManager.cancel(notificationPendingIntent);
            }

	        // clear notifications still shown in the tray
	        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        notificationManager.cancelAll();

            // The stored list is emptied only after every alarm was cancelled. Any exception above
            // leaves it unchanged.
            mNotificationIDs = new ArrayList<>();
            commitAlarmNotificationIDs();
        } catch (Exception e) {
            Log.e(TAG, "Error in localNotificationRemoveAll");
            Log.e(TAG, "Error: " + e.toString());
            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
        }
        return true;
    }

	/**
	 * isNotificationChannelEnabled()
	 *
	 * Returns true if notifications are enabled, and on API 26+ if the given channel is not muted.
     */
	public boolean isNotificationChannelEnabled(String channelID) {
		Context context = getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!TextUtils.isEmpty(channelID)) {
				boolean result = false;
				try {
					NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelID);
					// getNotificationChannel returns null for an unknown ID. The resulting
					// NullPointerException lands in the catch block, so an unknown channel reports
					// false.
					result = notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE && NotificationManagerCompat.from(context).areNotificationsEnabled();
				} catch (Exception e) {
					Log.e(TAG, "Channel may not exsist");
				}
				return result;
			} else {
				return NotificationManagerCompat.from(context).areNotificationsEnabled();
			}
		} else if (Build.VERSION.SDK_INT >= 22.1) {
			return NotificationManagerCompat.from(context).areNotificationsEnabled();
		} else {
			return true;
		}
	}

    /**
     * initChannels( Bundle ) - Android Channel support
     * Adds channels to the app and sets a default values. This should be called API 26+
     * as it uses methods that may not be available exist on versions lower than API 26.
     */
	public void initChannels( Bundle bundle ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            String channelDesc;

            int i = 0;
            // Channels are read from keys ID0, NAME0, DESCRIPTION0, then ID1, and so on. The loop
            // stops at the first index with no ID.
            String id = bundle.getString("ID" + i);

            while (id != null) {
                id = bundle.getString("ID" + i);
                String name = bundle.getString("NAME" + i);
                channelDesc = bundle.getString("DESCRIPTION" + i);

                NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(channelDesc);
                channel.enableLights(true);
                // The color is looked up by resource name. If it is missing, the ID is 0 and
                // getColor throws Resources.NotFoundException.
                channel.setLightColor(getResources().getColor(getResources().getIdentifier("cd_notification_color", "color", getPackageName())));
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                // Creating a channel that already exists changes only its name and description;
                // importance, lights and vibration keep the values the user has.
                notificationManager.createNotificationChannel(channel);

                id = bundle.getString("ID" + ++i);
            }
	
        	// The progress channel is always created, whatever the bundle contains.
        	NotificationChannel channel = new NotificationChannel("NOTIFICATION_CHANNEL_PROGRESS", "Progress", NotificationManager.IMPORTANCE_HIGH);
	        channel.setDescription(getApplicationContext().getString(R.string.PROGRESS_NOTIFICATIONS));
	        notificationManager.createNotificationChannel(channel);
            Log.e(TAG,"Channels added into list!");
	    }
    }

    public void showProgressDialog(final String message, final int max, final boolean horizontal) {
        final Activity activity = this;
	    getApplicationContext();
	    // These fields are reset on the calling thread, while the dialog itself is created later
	    // on the UI thread.
	    mProgressMax = max;
	    mCurrentProgress = 0;
	    mMissedProgressBumps = 0;
	    runOnUiThread(new Runnable() {
		    public void run() {
			    mProgressDialog = new ProgressDialog(activity);
			    if (message.length() > 0)
				    mProgressDialog.setMessage(message);
			    mProgressDialog.setProgressStyle(horizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
			    if (max > 0) {
				    mProgressDialog.setProgress(0);
				    mProgressDialog.setMax(max);
			    }
			    mProgressDialog.show();
		    }
	    });
    }

    public void bumpProgressDialog( final int bumpAmount ) {
	    if (mProgressDialog != null) {
		    // apply bumps that arrived before the dialog existed
		    if (mMissedProgressBumps > 0) {
			    mProgressDialog.incrementProgressBy(mMissedProgressBumps);
			    mMissedProgressBumps = 0;
		    }
		    mProgressDialog.incrementProgressBy(bumpAmount);
	    } else {
		    // Bumps that arrive before the dialog exists accumulate here and are applied only on
		    // the next bump after it exists. No bump at all means they are never shown.
		    mMissedProgressBumps += bumpAmount;
	    }
    }

    public void setProgressDialogMessage( final String message ) {
	    if (mProgressDialog != null) {
		    mProgressDialog.setMessage(message);
	    }
    }

    public void hideProgressDialog() {
	    // The dialog is dismissed on the calling thread, without runOnUiThread.
	    if (mProgressDialog != null) {
		    mProgressDialog.dismiss();
		    mProgressDialog = null;
	    }
    }

	public String NewStringUTF8(byte[] string)
	{
		// Malformed UTF-8 sequences are replaced with U+FFFD rather than throwing.
		return new String(string, UTF8_CHARSET);
	}

	public void googleAdvertisingIDFetch() {
        final Activity fActivity = this;
		fActivity.runOnUiThread(new Runnable()
		{
			public void run() {
				try {
					// Method getAdvertisingIdInfo must be called in background thread. Once being called, it waits until fetching is complete
					AsyncTask<Void, Void, AdvertisingIdClient.Info> uniqueTask = new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
						@Override
						public AdvertisingIdClient.Info doInBackground(Void... params) {
							AdvertisingIdClient.Info idInfo = null;
							try {
								idInfo = AdvertisingIdClient.getAdvertisingIdInfo(fActivity.getApplicationContext());
							} catch (IOException ex) {
								Log.e(TAG, "Error attempting GoogleAdvertisingIDFetch() " + ex.toString());
								Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
							} catch (GooglePlayServicesNotAvailableException ex) {
								Log.e(TAG, "Error attempting GoogleAdvertisingIDFetch() " + ex.toString());
								Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
							} catch (GooglePlayServicesRepairableException ex) {
								Log.e(TAG, "Error attempting GoogleAdvertisingIDFetch() " + ex.toString());
								Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
							}
							return idInfo;
						}

						@Override
						public void onPostExecute(AdvertisingIdClient.Info adInfo) {
							Bundle res = new Bundle();
							if (null == adInfo) {
								res.putBoolean("error", true);
							} else {
								res.putString("id", adInfo.getId());
								res.putBoolean("limit", adInfo.isLimitAdTrackingEnabled());
								res.putBoolean("error", false);
							}
							// Result 66 always carries "error"; "id" and "limit" are present only
							// when the lookup succeeded.
							CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_ADVERTISING_ID, res);
						}
					};
					uniqueTask.execute();
				} catch (Exception e) {
					Log.e(TAG, "Error attempting GoogleAdvertisingIDFetch() " + e.toString());
					Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
				}
			}
		});
	}

    public void amazonAdvertisingIDFetch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
	                AsyncTask<Void, Void, Bundle> advertisingIdTask = new AsyncTask<Void, Void, Bundle>() {
		                @Override
		                public Bundle doInBackground(Void... params) {
			                Bundle amazonFireResult = new Bundle();
			                try {
				                ContentResolver contentResolver = getContentResolver();
				                // getInt throws SettingNotFoundException when the key is absent,
				                // which sets "error". The string lookup may still return a null
				                // id.
				                boolean limit = Settings.Secure.getInt(contentResolver, "limit_ad_tracking") != 0;
				                amazonFireResult.putString("id", Settings.Secure.getString(contentResolver, "advertising_id"));
				                amazonFireResult.putBoolean("limit", limit);
				                amazonFireResult.putBoolean("error", false);
			                } catch (Settings.SettingNotFoundException ex) {
				                Log.e(TAG, "Error attempting amazonAdvertisingIDFetch() " + ex.toString());
				                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ex));
				                amazonFireResult.putBoolean("error", true);
			                }
			                return amazonFireResult;
		                }

						@Override
		                public void onPostExecute(Bundle amazonFireResult) {
							CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_ADVERTISING_ID, amazonFireResult);
			            }
	                };
                    advertisingIdTask.execute();
                } catch (Exception e) {
	                Log.e(TAG, "Error attempting amazonAdvertisingIDFetch() " + e.toString());
	                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                }
            }
        });
    }

	/**
	 * shareText
	 * @param sharingText, The text post for sharing
	 * @param title, The title of the share popup
	 *
	 * Allows users to share text with other users or a cloud storage entity
	 */
	public void shareText( final String sharingText, final String title)
	{
		final Activity fActivity = this;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
				sharingIntent.setType("text/plain");
				fActivity.startActivity(Intent.createChooser(sharingIntent, title));
			}
		});
	}

	/**
	 * shareImage
	 * @param fullImagePath, The full path of the image that should be shared
	 * @param title, The title of the share popup
	 *
	 * Allows users to share their image with other users or a cloud storage entity
	 */
	public void shareImage(final String title, final String fullImagePath)
	{
		final Activity fActivity = this;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("image/jpg");

				File fileWithinMyDir = new File(fullImagePath);
				fileWithinMyDir.deleteOnExit();

				Uri screenShotUri = null;

				try {

					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
						screenShotUri = Uri.fromFile(fileWithinMyDir);
					}
					else {
						// This authority string must match a FileProvider declared in the
						// manifest, or getUriForFile throws and nothing is shared.
						screenShotUri = FileProvider.getUriForFile(fActivity, "com.dorralio.mynba2k20.fileprovider", fileWithinMyDir);
					}
				}
				catch(Exception e)
				{
					Log.e(TAG, "shareImage: FAIL to build FileProvider: " + e.toString());
					return;
				}

				sharingIntent.putExtra(Intent.EXTRA_STREAM, screenShotUri);
				fActivity.startActivity(Intent.createChooser(sharingIntent, title));
			}
		});
	}

	/*
	 * Accelerometer logic
	 */

	public SensorManager 	mSensorManager = null;
	public Sensor      	mAccelerometer = null;
	public boolean		mAccelerometerEnabled = false;

    public void createAccelerometerInstance( boolean enableGameRate ) {
        // This runs once only. Later calls do nothing while both fields are set, even if the rate
        // differs.
        if (mSensorManager == null && mAccelerometer == null)
        {
            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            enableAccelerometer( enableGameRate );
        }
    }

    public void enableAccelerometer( boolean enableGameRate ) {
	    // The flag keeps the listener from being registered twice. If no accelerometer exists,
	    // nothing is registered and the flag stays false.
	    if (!mAccelerometerEnabled) {
		    if (mSensorManager != null && mAccelerometer != null) {
			    if (enableGameRate)
				    mSensorManager.registerListener(CDAndroidJavaUtils.this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
			    else
				    mSensorManager.registerListener(CDAndroidJavaUtils.this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			    mAccelerometerEnabled = true;
		    }
	    }
    }

    public void disableAccelerometer() {
	    if (mAccelerometerEnabled) {
		    if (mSensorManager != null) {
			    // This removes this listener from every sensor it is registered for, not only the
			    // accelerometer.
			    mSensorManager.unregisterListener(this);
			    mAccelerometerEnabled = false;
		    }
	    }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        sensor.getType();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (mWindowMgr == null)
                mWindowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            // The display rotation is sent with the raw axis values; the values themselves are not
            // remapped here.
            int rot = mWindowMgr.getDefaultDisplay().getRotation(); // this will be one of: Surface.ROTATION_0, ROTATION_90, ROTATION_180, or ROTATION_270
            CDAndroidNativeCalls.onSensorChanged(Sensor.TYPE_ACCELEROMETER, sensorEvent.timestamp, sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2], rot);
        }
    }

    /**
     * ProcessHTTPPostTask
     *
     * This class executes the HTTP POST request and calls back to the native code upon completion of the request.
     *
     */
    private class ProcessHTTPPostTask extends AsyncTask<HTTPParameters, Integer, byte[]> {

        public static final String charset = "UTF-8";
        public byte cdBody[];
        public long cdUserPtr;
        public boolean useSecure;
        public int responseCode;
        public String responseMessage;
        public String responseHeader = null;
        public String contentType;

        public ProcessHTTPPostTask() {}

        public ProcessHTTPPostTask(long cdUserPtr, boolean bSecure, byte body[]) {
            this.cdUserPtr = cdUserPtr;
            useSecure = bSecure;
            cdBody = body;
        }

        /**
         * doInBackground
         *
         * Posts the body with the proper headers and collects the response for delivery to the native code.
         *
         */
        @Override
        public byte [] doInBackground(HTTPParameters... params) {
            HttpURLConnection connection  = null;
            byte [] data = null;

            // 1000 is a sentinel meaning no status has been read yet. The catch block relies on it
            // to decide whether asking the connection for a status is still worthwhile.
            responseCode = 1000;
            responseMessage = "";
            contentType = null;

            try {
                HashMap<String, String> headerMap = params[0].parseHeaders();

                if (!useSecure) {
                    connection = (HttpURLConnection) params[0].getURL().openConnection();
                } else {
                    // set up our cached trust manager and flip to it
                    if (mOrigTrustManager == null)
                        SetUpIgnoringSocketFactory();
                    // HttpsURLConnection.setDefaultSSLSocketFactory changes the default for every
                    // later HTTPS connection in the process, not just this one.
                    // mLastTrustManagerWasIgnorer records which factory is installed, so the
                    // default is only replaced when the IGNORE_INVALID_CERT bit differs from the
                    // previous secure request.
                    if (!mLastTrustManagerWasIgnorer && (params[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT) != 0) {
                        HttpsURLConnection.setDefaultSSLSocketFactory(mIgnoringSocketFactory);
                        mLastTrustManagerWasIgnorer = true;
                    } else if (mLastTrustManagerWasIgnorer && (params[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT) == 0) {
                        HttpsURLConnection.setDefaultSSLSocketFactory(mPreviousSocketFactory);
                        mLastTrustManagerWasIgnorer = false;
                    }

                    connection = (HttpsURLConnection) params[0].getURL().openConnection();
                    // the alternate factory is paired with its own host name verifier
                    if (mLastTrustManagerWasIgnorer)
                        ((HttpsURLConnection)connection).setHostnameVerifier(DO_NOT_VERIFY);
                }
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(30 * 1000); // 30 seconds
                connection.setReadTimeout(30 * 1000); // 30 seconds
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setRequestMethod(params[0].getRequestMethod());
                // The fixed length must equal the number of body bytes written below, or the
                // stream throws. A null cdBody throws here, is caught, and is reported as 1001.
                connection.setFixedLengthStreamingMode(cdBody.length);

                for (Map.Entry<String, String> entry : headerMap.entrySet())
                    connection.setRequestProperty(entry.getKey(), entry.getValue());

                OutputStream outputStream = connection.getOutputStream();
                DataOutputStream outputData = new DataOutputStream(outputStream);
                outputData.write(cdBody, 0, cdBody.length);
                outputData.flush();
                outputData.close();

                byte[] buffer = new byte[2048];
                InputStream input = null;

                responseCode     = connection.getResponseCode();
                responseMessage  = connection.getResponseMessage();

                // Only a 200 reads the normal body stream; every other status reads the error
                // stream. When that stream is null, data stays null and the native side receives
                // no body.
                if (responseCode == HttpURLConnection.HTTP_OK)
                    input = connection.getInputStream();
                else
                    input = connection.getErrorStream();

                if (input != null)
                {
                    InputStream inStream = new BufferedInputStream(input);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    int bytesRead;
                    while ((bytesRead = inStream.read(buffer)) > 0)
                        output.write(buffer, 0, bytesRead);

                    output.close();

                    data = output.toByteArray();
                }
                else
                {
                    Log.e(TAG, "Error in ProcessHTTPPostTask.doInBackground(): InputStream == null");
                }

                contentType = connection.getHeaderField("Content-type");

                Map<String, List<String>> headerFields =
                        connection.getHeaderFields();
                if (headerFields != null) {
                    Map.Entry<String, List<String>> entry;
                    Iterator itr = headerFields.entrySet().iterator();
                    while (itr.hasNext()) {
                        entry = (Map.Entry<String, List<String>>) itr.next();
                        // Headers are flattened as "Key:value" lines joined by CRLF, with the
                        // values of one key concatenated and no separator between them. The
                        // status-line entry has a null key, so it appears as "null:HTTP/1.1 200
                        // OK".
                        if (null == responseHeader)
                            responseHeader = "" + entry.getKey() + ":";
                        else
                            responseHeader += "\r\n" + entry.getKey() + ":";
                        for (String value : entry.getValue())
                            responseHeader += value;
                    }
                }

                connection.disconnect();
            } catch (final Exception e) {
                int statusCode = -1;
                // A status is queried only when none was read before the failure. Any status above
                // 299 found this way overrides the exception-based code below.
                if ((connection != null) && (responseCode == 1000))
                {
                    try
                    {
                        statusCode = connection.getResponseCode();
                        responseMessage = connection.getResponseMessage();
                    }
                    catch (Exception e2) {}
                }
                // Connect and read timeouts raise SocketTimeoutException, which is an
                // InterruptedIOException, so they map to 408. HttpURLConnection raises
                // FileNotFoundException for a 404 or 410 body read, which maps to 404.
                if (e instanceof InterruptedIOException) {
                    responseCode = 408;
                    Log.e(TAG, "ProcessHTTPPostTask timed out accessing: " + params[0].getURL());
                } else if (e instanceof FileNotFoundException) {
                    responseCode = 404;
                    Log.e(TAG, "ProcessHTTPPostTask URL not found accessing: " + params[0].getURL());
                } else {
                    Log.e(TAG, "Error in ProcessHTTPPostTask accessing: " + params[0].getURL());
                    // Now let's see if we can tell an exact reason why the failure occurred and pass that along to the C++ side.
                    if (e instanceof HttpRetryException)
                        responseCode = 1005;
                    if (e instanceof MalformedURLException)
                        responseCode = 1006;
                    if (e instanceof ProtocolException)
                        responseCode = 1008;
                    // These checks are not exclusive: a later match overwrites an earlier one.
                    // Each subclass test must therefore stay below its superclass test, for
                    // example SSLHandshakeException after SSLException and ConnectException after
                    // SocketException.
                    if (e instanceof SSLException)
                        responseCode = 1009;
                    if (e instanceof SSLHandshakeException)
                        responseCode = 1010;
                    if (e instanceof SSLKeyException)
                        responseCode = 1011;
                    if (e instanceof SSLPeerUnverifiedException)
                        responseCode = 1012;
                    if (e instanceof SSLProtocolException)
                        responseCode = 1013;
                    if (e instanceof SocketException)
                        responseCode = 1014;
                    if (e instanceof BindException)
                        responseCode = 1015;
                    if (e instanceof ConnectException)
                        responseCode = 1016;
                    if (e instanceof NoRouteToHostException)
                        responseCode = 1017;
                    if (e instanceof PortUnreachableException)
                        responseCode = 1018;
                    if (e instanceof UnknownHostException)
                        responseCode = 1019;
                    if (e instanceof UnknownServiceException)
                        responseCode = 1020;
                    if (e instanceof ZipException)
                        responseCode = 1021;
                    // 1001 is the catch-all for any exception not matched above.
                    if (responseCode == 1000)
                        responseCode = 1001;

                    // for non-transmission status errors (like a 404) we override all of the above checking and
                    // report the non-success status code out to the calling thread
                    if (statusCode > 299)
                        responseCode = statusCode;

                    Log.e(TAG, "Error: " + e.toString() + " responseCode = " + responseCode + " responseMessage = \"" + responseMessage + "\"");

                    Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                    if (connection != null) {
                        try {
                            Map<String, List<String>> headerFields = connection.getHeaderFields();
                            if (headerFields != null) {
                                Log.e(TAG, "  Response header fields:");
                                Iterator it = headerFields.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry pair = (Map.Entry)it.next();
                                    Log.e(TAG, "    " + pair.toString());
                                }
                            }
                        } catch (Exception e2) {
                            Log.e(TAG, "  Headers unknown");
                        }
                    }
                }
            } finally {
                if(connection != null)
                {
                    connection.disconnect();
                }
            }
            // On any failure this returns null. The native side then gets a null body together
            // with the code chosen in the catch block.
            return data;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(byte[] result) {
            // This runs on the UI thread and always fires once per request, whether it succeeded
            // or failed.
            CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, result, responseCode, responseMessage, responseHeader, contentType);
        }
    }

    /**
     * ProcessHTTPGetTask
     *
     * This class executes the HTTP GET request, streams the data to the native code as it arrives,
     * and calls back the native code upon completion of the request.
     *
     */
    private class ProcessHTTPGetTask extends AsyncTask<HTTPParameters, Integer, Boolean> {
        public long cdUserPtr;
        public boolean useSecure;
        public int responseCode;
        public String responseMessage;
        public String responseHeader = null;
        public boolean successfulRequest;
        public String contentType;

        public ProcessHTTPGetTask() {}

        public ProcessHTTPGetTask(long cdUserPtr, boolean bSecure) {
            this.cdUserPtr = cdUserPtr;
            useSecure = bSecure;
            successfulRequest = false;
        }

        /**
         * doInBackground
         *
         * Downloads the target content with the proper headers, delivering each block read to the native code.
         *
         */
        @Override
        public Boolean doInBackground(HTTPParameters... params) {
            HttpURLConnection connection  = null;

            responseCode = 1000;
	        contentType = null;
            try {
                // Headers must be parsed before getNumBytes(), because parsing a Range header is
                // the only thing that sets numBytes.
                HashMap<String, String> headerMap = params[0].parseHeaders();
                // read block size: the requested range length, clamped
                long numBytes = params[0].getNumBytes();
                // For example, "Range: bytes=0-99" gives a 100-byte buffer, and "bytes=0-1048575"
                // (1,048,576) is clamped to 131,072. No Range header, or end <= start, leaves -1,
                // which becomes 8,192.
                if (numBytes == -1)
                    numBytes = 8 * 1024;
                if (numBytes > 128 * 1024)
                    numBytes = 128 * 1024;
                if (!useSecure) {
                    connection = (HttpURLConnection) params[0].getURL().openConnection();
                } else {
                    // set up our cached trust manager and flip to it
                    if (mOrigTrustManager == null)
                        SetUpIgnoringSocketFactory();
                    // Same swap as in the POST task, and it shares the same fields. The default
                    // factory is process-wide, so whichever task ran last decides what a plain
                    // HttpsURLConnection opened elsewhere will use.
                    if (!mLastTrustManagerWasIgnorer && (params[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT) != 0) {
                        HttpsURLConnection.setDefaultSSLSocketFactory(mIgnoringSocketFactory);
                        mLastTrustManagerWasIgnorer = true;
                    } else if (mLastTrustManagerWasIgnorer && (params[0].getOptions() & HTTPParameters.IGNORE_INVALID_CERT) == 0) {
                        HttpsURLConnection.setDefaultSSLSocketFactory(mPreviousSocketFactory);
                        mLastTrustManagerWasIgnorer = false;
                    }

                    connection = (HttpsURLConnection) params[0].getURL().openConnection();
                    // the alternate factory is paired with its own host name verifier
                    if (mLastTrustManagerWasIgnorer)
                        ((HttpsURLConnection)connection).setHostnameVerifier(DO_NOT_VERIFY);
                }
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(30 * 1000); // 30 seconds
                connection.setReadTimeout(30 * 1000); // 30 seconds
                connection.setRequestMethod(params[0].getRequestMethod());
                connection.setChunkedStreamingMode((int)numBytes);

                for (Map.Entry<String, String> entry : headerMap.entrySet())
                    connection.setRequestProperty(entry.getKey(), entry.getValue());

                byte[] buffer = new byte[(int)numBytes];
                InputStream input = null;
                // The input stream is opened before the status is read. For statuses of 400 and
                // above this call throws, so the real status is recovered in the catch block
                // through the 1000 sentinel.
                input = new BufferedInputStream(connection.getInputStream());

                responseCode     = connection.getResponseCode();
                responseMessage  = connection.getResponseMessage();

                Map<String, List<String>> headerFields =
                        connection.getHeaderFields();
                if (headerFields != null) {
                    Map.Entry<String, List<String>> entry;
                    Iterator itr = headerFields.entrySet().iterator();
                    while (itr.hasNext()) {
                        entry = (Map.Entry<String, List<String>>) itr.next();
                        if (null == responseHeader)
                            responseHeader = "" + entry.getKey() + ":";
                        else
                            responseHeader += "\r\n" + entry.getKey() + ":";
                        for (String value : entry.getValue())
                            responseHeader += value;
                    }
                }

                contentType = connection.getHeaderField("Content-type");

                // A HEAD response has no body, so reading is skipped and only the status and
                // headers are reported.
                if (!params[0].getRequestMethod().equalsIgnoreCase("HEAD")) {
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) > 0) {
                        // Cancellation is checked only after a read returns, so a blocked read can
                        // delay it by up to the 30-second read timeout. The native handle is
                        // cleared here because AsyncTask calls onCancelled instead of
                        // onPostExecute for a cancelled task.
                        if (isCancelled()) {
                            responseCode = 400;
                            CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, null);
                            break;
                        }
                        // update with our new data
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        output.write(buffer, 0, bytesRead);
                        output.close();

                        byte[] data = output.toByteArray();
                        // Each block is pushed to the native side as soon as it is read, with 199
                        // marking a partial delivery. The real status and the headers arrive only
                        // in the final callback from onPostExecute.
                        CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, data, 199, responseMessage, null, contentType);
                    }
                }

                connection.disconnect();
                // This is true only when the whole body was read, or the request was a HEAD. A
                // cancel that breaks out of the loop also reaches this line.
                successfulRequest = true;
            } catch (final Exception e) {
                int statusCode = -1;
                if ((connection != null) && (responseCode == 1000))
                {
                    try
                    {
                        statusCode = connection.getResponseCode();
                        responseMessage = connection.getResponseMessage();
                    }
                    catch (Exception e2) {}
                }
                if (e instanceof InterruptedIOException) {
                    responseCode = 408;
                    Log.e(TAG, "ProcessHTTPGetTask timed out accessing: " + params[0].getURL());
                } else if (e instanceof FileNotFoundException) {
                    responseCode = 404;
                    Log.e(TAG, "ProcessHTTPGetTask URL not found accessing: " + params[0].getURL());
                } else {
                    Log.e(TAG, "Error in ProcessHTTPGetTask accessing: " + params[0].getURL());
                    // Now let's see if we can tell an exact reason why the failure occurred and pass that along to the C++ side.
                    if (e instanceof HttpRetryException)
                        responseCode = 1005;
                    if (e instanceof MalformedURLException)
                        responseCode = 1006;
                    if (e instanceof ProtocolException)
                        responseCode = 1008;
                    if (e instanceof SSLException)
                        responseCode = 1009;
                    if (e instanceof SSLHandshakeException)
                        responseCode = 1010;
                    if (e instanceof SSLKeyException)
                        responseCode = 1011;
                    if (e instanceof SSLPeerUnverifiedException)
                        responseCode = 1012;
                    if (e instanceof SSLProtocolException)
                        responseCode = 1013;
                    if (e instanceof SocketException)
                        responseCode = 1014;
                    if (e instanceof BindException)
                        responseCode = 1015;
                    if (e instanceof ConnectException)
                        responseCode = 1016;
                    if (e instanceof NoRouteToHostException)
                        responseCode = 1017;
                    if (e instanceof PortUnreachableException)
                        responseCode = 1018;
                    if (e instanceof UnknownHostException)
                        responseCode = 1019;
                    if (e instanceof UnknownServiceException)
                        responseCode = 1020;
                    if (e instanceof ZipException)
                        responseCode = 1021;
                    if (responseCode == 1000)
                        responseCode = 1001;

                    // for non-transmission status errors (like a 404) we override all of the above checking and
                    // report the non-success status code out to the calling thread
                    if (statusCode > 299)
                        responseCode = statusCode;

                    Log.e(TAG, "Error: " + e.toString() + " responseCode = " + responseCode + " responseMessage = \"" + responseMessage + "\"");

                    Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                    if (connection != null) {
                        try {
                            Map<String, List<String>> headerFields = connection.getHeaderFields();
                            if (headerFields != null) {
                                Log.e(TAG, "  Response header fields:");
                                Iterator it = headerFields.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry pair = (Map.Entry)it.next();
                                    Log.e(TAG, "    " + pair.toString());
                                }
                            }
                        } catch (Exception e2) {
                            Log.e(TAG, "  Headers unknown");
                        }
                    }
                }
            } finally {
                if(connection != null)
                {
                    connection.disconnect();
                }
            }
            return (Boolean)successfulRequest;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The handle is cleared before the final delivery, so the native side cannot cancel a
            // task that has already finished. That final delivery carries no data, only the
            // status, message, headers and content type.
            CDAndroidNativeCalls.setHTTPProcessInstance(cdUserPtr, null);
	        CDAndroidNativeCalls.deliverHTTPResults(cdUserPtr, null, responseCode, responseMessage, responseHeader, contentType);
        }
    }

    /**
     * HTTPParameters
     *
     * Specifies an HTTP request and its parameters.
     *
     */
    private class HTTPParameters
    {
        public URL url;
        public String headers;
        public HashMap<String, String> headerMap;
        public String requestMethod;
        public long numBytes = -1;
        public long options;

        static public final long NO_COOKIES           = 1 << 1;
        static public final long IGNORE_INVALID_CERT  = 1 << 2;
        /** If set enables read access to ACCEPT_JSON types */
        static public final long ACCEPT_JSON          = 1 << 3;
        static public final long ACCEPT_IMAGE         = 1 << 4;
        static public final long ACCEPT_OCTET_STREAM  = 1 << 5;
        static public final long ACCEPT_TEXT          = 1 << 6;
        static public final long ENABLE_GZIP          = 1 << 7;

        public URL getURL () { return url; }
        public String getRequestMethod() { return requestMethod; }
        public long getOptions () { return options; }
        public long getNumBytes() { return numBytes; }

        /**
         * parseHeaders()
         *
         * Parses the headers from the given string, which may have a newline-delineated set of headers in the 'Name:Value' format.
         * The headers are then stored in a hashmap for use later by the HTTP tasks. If a header of that type is not supplied,
         * the headerMap will still be populated with default values.
         *
         * ACCEPT_XXX values used when "Accept" header not supplied.
         *
         */
        public HashMap<String, String> parseHeaders() {
            boolean requiresAccept = true;
            boolean requiresAcceptCharset = true;
            boolean requiresContentType = true;
            boolean requiresContentTransferEncoding = true;
            boolean requiresUserAgent = true;
            boolean requiresConnection = true;
            boolean requiresCacheControl = true;
            boolean requiresAcceptEncoding = true;

            // a HEAD request gets no default Accept or Content-Transfer-Encoding
            if (requestMethod.equalsIgnoreCase("HEAD")) {
                requiresAccept = false;
                requiresContentTransferEncoding = false;
            }

            headerMap = new HashMap<String, String>();
            // The limit of -1 keeps empty trailing entries, and any line without a ':' is skipped
            // by the length check below.
            String headerList[] = headers.split("\\n", -1);
            for (String item : headerList) {
                boolean bSkipHeader = false;
                // The limit of 2 splits only at the first colon, so "X-Time:12:30" keeps "12:30"
                // as its value. Neither part is trimmed, so "Name: v" stores " v" with its leading
                // space.
                String headerInfo[] = item.split(":", 2);
                if (2 == headerInfo.length) {
                    // front end indicated HEAD request (no data should be read), which will fail if content-length is set
                    if (requestMethod.equalsIgnoreCase("HEAD")) {
                        if (headerInfo[0].equalsIgnoreCase("Content-Length"))
                            bSkipHeader = true;
                        if (headerInfo[0].equalsIgnoreCase("Content-Transfer-Encoding")) {
                            bSkipHeader = true;
                            requiresContentTransferEncoding = false;
                        }
                    }

                    if (!bSkipHeader) {
                        // Keys keep the caller's case. Two lines that differ only in case both
                        // reach the connection, while a repeated line with the same case replaces
                        // the earlier one.
                        headerMap.put(headerInfo[0], headerInfo[1]);

                        // some headers, if set, will not be overwritten by default values
                        if (headerInfo[0].equalsIgnoreCase("Accept-Charset"))
                            requiresAcceptCharset = false;
                        if (headerInfo[0].equalsIgnoreCase("Content-Type"))
                            requiresContentType = false;
                        if (headerInfo[0].equalsIgnoreCase("Content-Transfer-Encoding"))
                            requiresContentTransferEncoding = false;
                        if (headerInfo[0].equalsIgnoreCase("User-Agent"))
                            requiresUserAgent = false;
                        if (headerInfo[0].equalsIgnoreCase("Connection"))
                            requiresConnection = false;
                        if (headerInfo[0].equalsIgnoreCase("Cache-Control"))
                            requiresCacheControl = false;
                        if (headerInfo[0].equalsIgnoreCase("Accept"))
                            requiresAccept = false;
	                    if (headerInfo[0].equalsIgnoreCase("Accept-Encoding"))
		                    requiresAcceptEncoding = false;
                        if (headerInfo[0].equalsIgnoreCase("Range")) {
	                        Matcher matcher = HTTPRangePattern.matcher(headerInfo[1]);
	                        // This sets numBytes as a side effect. For "bytes=0-1023" the value is
	                        // 1024; when end <= start, numBytes stays -1.
	                        if (matcher.matches()) {
		                        long start = Long.parseLong(matcher.group(1));
		                        long end = Long.parseLong(matcher.group(2));
		                        if (end > start)
			                        numBytes = (end - start + 1);
	                        }
                        }
                    }
                }
            }

            // populate missing values to their typical value
            if (requiresAcceptCharset)
                headerMap.put("Accept-Charset", "UTF-8");
            if (requiresContentType)
                headerMap.put("Content-Type", "application/octet-stream");
            if (requiresContentTransferEncoding)
                headerMap.put("Content-Transfer-Encoding", "binary");
            if (requiresUserAgent)
                headerMap.put("User-Agent", "GameClient");
            if (requiresConnection)
                headerMap.put("Connection", "Keep-Alive");
            if (requiresCacheControl)
                headerMap.put("Cache-Control", "no-cache");
            if (requiresAccept) {
                String acceptString = "";
                if ((options & (ACCEPT_JSON | ACCEPT_IMAGE | ACCEPT_OCTET_STREAM | ACCEPT_TEXT)) == 0)
                    options |= ACCEPT_JSON | ACCEPT_IMAGE | ACCEPT_OCTET_STREAM | ACCEPT_TEXT;
                if ((options & ACCEPT_JSON) != 0)
                    acceptString += "application/json";
                if ((options & ACCEPT_IMAGE) != 0) {
                    if (acceptString.length() > 0)
                        acceptString += ", ";
                    acceptString += "image/*";
                }
                if ((options & ACCEPT_OCTET_STREAM) != 0) {
                    if (acceptString.length() > 0)
                        acceptString += ", ";
                    acceptString += "application/octet-stream";
                }
                if ((options & ACCEPT_TEXT) != 0) {
                    if (acceptString.length() > 0)
                        acceptString += ", ";
                    acceptString += "text/*";
                }
                headerMap.put("Accept", acceptString);
            }
	        // Once Accept-Encoding is set explicitly, HttpURLConnection stops decompressing for
	        // you, so gzip bodies reach the native side still compressed.
	        if (requiresAcceptEncoding && (options & ENABLE_GZIP) != 0)
		        headerMap.put("Accept-Encoding", "gzip");

            return headerMap;
        }

        public HTTPParameters() {}

        public HTTPParameters(URL url, String headers, String requestMethod, long options) {
            this.url = url;
            this.headers = headers;
            this.headerMap = new HashMap<String, String>();
            this.requestMethod = requestMethod;
            this.options = options;
        }
    }
}
