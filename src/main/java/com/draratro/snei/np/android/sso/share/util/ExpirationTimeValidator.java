/*
 * Decides whether a fixed expiration instant has passed, judged by the server's clock instead of
 * the device's. The constructor parses the expiration string once. The first validate() call
 * fetches the server time from the Date header of a HEAD request and records the local time at
 * that moment. Later calls reuse that pair and estimate the current server time by adding the
 * local time elapsed since. serverTime and localTimeMillis are shared, unsynchronized state
 * between calls.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.content.Context;

import com.draratro.snei.np.android.sso.share.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpClient;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponseHandler;
import com.draratro.snei.np.android.sso.share.net.http.methods.NpHttpHead;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExpirationTimeValidator {

    public static final String TAG = "ExpirationTimeValidator";
    
    public static String getTag() {
        return TAG;
    }
    
    /**
     * Built from the app's package name plus a fixed suffix and sent as the HTTP client's user
     * agent.
     */
    public final String userAgent;
    public final String url;
    public final Date expirationDate;
    
    /**
     * Null means the server time has not been fetched yet; validate() sets this and
     * localTimeMillis together.
     */
    public Long serverTime = null;
    public long localTimeMillis = 0;
    
    public ExpirationTimeValidator(Context context, String expirationDateString,
            String retrieveServerTimeUrl) {
        try {
            userAgent = context.getPackageName() + ".USER_AGENT";
            url = retrieveServerTimeUrl;
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy/MM/dd-HH:mm:ss z", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            expirationDate = format.parse(expirationDateString);
        } catch (ParseException e) {
            NpLog.e(TAG, "Invalid expirationDate format: " + expirationDateString);
            // The fields are final, so a bad string must abort construction; wrapping it as
            // unchecked means no instance ever has a null expirationDate.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Blocks for up to the 30 second timeout and returns the Date header as epoch milliseconds.
     * The client is closed in the finally block even when the request or the handler throws.
     */
    public long retrieveServerTime() throws IOException {
        // Issue HEAD request to the server and get the date part
        // out of the HTTP header.
        // WARNING: This operation must be done asynchronously from main thread.
        NpHttpClient client = null;
        try {
            NpHttpHead method = new NpHttpHead(url);
            client = NpHttpClient.newInstance(userAgent);
            client.setTimeoutMillis(30000);
            return client.execute(method,
                new NpHttpResponseHandler<Long>() {
                    @Override
                    public Long handleResponse(NpHttpResponse response) throws NpClientProtocolException, IOException {
                        NpLog.trace(ExpirationTimeValidator.getTag(), "responseCode=%d", response.getStatusCode());
                        
                        // -1 is the sentinel for a missing or unparseable header, so any negative
                        // value is rejected as a protocol error.
                        long date = response.getHeaderFieldDate("Date", -1L);
                        if (date < 0) {
                            throw new NpClientProtocolException("No Date header found.");
                        }
                        return Long.valueOf(date);
                    }
                }).longValue();
        } finally {
            // The client is still null if newInstance threw, so there is nothing to close.
            if (null != client) {
                client.close();
            }
        }
    }
    
    public boolean validate() throws IOException {
        
        if (null == serverTime) {

            // If the fetch throws, serverTime stays null and the next call retries.
            serverTime = retrieveServerTime();
            // This would work as long as the server time shouldn't change
            // not during the HTTP request and the time recorded here.
            localTimeMillis = System.currentTimeMillis();
            NpLog.trace(TAG, "Server date=%s",
                    new Date(serverTime.longValue()));
            NpLog.trace(TAG, "Local date=%s", new Date(localTimeMillis));
        }

        // Example: the server said 1,000,000 when the local clock read 5,000,000; now the local
        // clock reads 5,060,000, so the estimate is 1,060,000. Changing the device clock after the
        // fetch shifts this estimate.
        Date current = new Date(serverTime.longValue() + (System.currentTimeMillis() - localTimeMillis));
        // before() is strict, so a time exactly equal to the expiration counts as expired.
        if (current.before(expirationDate)) {
            return true;
        }
        
        NpLog.e(TAG, String.format(
                "Expired: exp=\"%s\" cur=\"%s\"", expirationDate, current));
        return false;
    }
}
