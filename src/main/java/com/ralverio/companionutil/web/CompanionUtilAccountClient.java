/*
 * Fetches account details for an access token over HTTPS. getAccount sends a GET carrying the
 * token to the URL built by getAuthUrl, then handleResponse sorts the status by its hundreds
 * digit. A 2xx body is parsed into a CompanionUtilAccount, which is null if the body is empty or
 * lacks a required field. A 1xx, 3xx, 4xx or 5xx status becomes a
 * CompanionUtilHttpResponseLoginException built from the error body. Body reading and JSON parsing
 * catch their own failures and only log them.
 */
package com.ralverio.companionutil.web;

import android.net.Uri;

import com.ralverio.companionutil.CompanionUtilHttpResponseException;
import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionUtilAccountClient {
    /** 本クラスのタグ名. */
    public static final String TAG = CompanionUtilAccountClient.class.getSimpleName();
    /**
     * Non-null only while getAccount runs; its finally block resets the field before
     * disconnecting.
     */
    public HttpURLConnection mHttpURLConnection;
    /**
     * 環境名.
     */
    public String mNpName = "";

    /**
     * コンストラクタ.
     * @param npName 環境
     */
    public CompanionUtilAccountClient(String npName) {
        // A null name keeps the empty default, so the replacement in getAuthUrl never receives
        // null.
        if(npName != null) {
            mNpName = npName;
        }
    }

    public CompanionUtilAccount getAccount(String accessToken) throws IOException {
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(getAuthUrl());
            httpURLConnection = (HttpURLConnection)url.openConnection();

            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            // Redirects are not followed, so a 3xx reaches handleResponse and is reported as an
            // error.
            httpURLConnection.setInstanceFollowRedirects(false);
            // The 30 s limits apply separately to connecting and to each read. Exceeding one
            // raises SocketTimeoutException, an IOException that getAccount passes on to its
            // caller.
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.addRequestProperty("X-NP-ACCESS-TOKEN", accessToken);

            // 処理中のコネクションを保持しておく
            mHttpURLConnection = httpURLConnection;
            return handleResponse(httpURLConnection);
        } finally {
            mHttpURLConnection = null;
            if (httpURLConnection != null) {
                // Runs on success and failure alike; on success handleResponse has already read
                // the body before this point.
                httpURLConnection.disconnect();
            }
        }
    }

    public final String getAuthUrl() {
        String url = "https://account.*.api.example/vl/api/v1/mobile/users/me/info";
        // Pattern.quote makes the asterisk a literal rather than a regex quantifier, so it is
        // replaced by mNpName.
        url = url.replaceAll(Pattern.quote("*"), mNpName);
        Uri.Builder builder = new Uri.Builder();
        // The builder holds the whole URL as a path and appends ?languageSet=accountSet2.
        // Uri.decode then reverses any percent-escapes the builder added, so the result is the
        // template URL with that query.
        builder.path(url);
        builder.appendQueryParameter("languageSet", "accountSet2");

        return Uri.decode(builder.toString());
    }

    public final CompanionUtilAccount handleResponse(HttpURLConnection httpURLConnection) throws IOException {
        int code = httpURLConnection.getResponseCode();

        // Integer division buckets the status: 404 gives 400 and 204 gives 200. A -1 from
        // getResponseCode, returned when no valid HTTP status line arrives, gives 0 and lands in
        // default, as does any status of 600 or more.
        switch (code / 100 * 100) {
            case 200://OK
                CompanionUtilLogUtil.v(TAG, "got response successfully");
                return parseFromResponse(httpURLConnection);
            // The 1xx, 3xx and 4xx cases fall through to the 500 branch, so all four share the log
            // line and the throw.
            case 100:
                // Continue
                // Switching Protocols
            case 300:
                // Moved Permanently
                // Not Modified
            case 400:
                // Bad Request
                // Forbidden
                // Not Found
                // Request Timeout
            case 500:
                // Internal Server Error
                // Service Unavailable
                CompanionUtilLogUtil.e(TAG, "got error response:" + code);
                // parseErrorFromResponse returns the exception instead of throwing it, so it is
                // thrown here.
                throw parseErrorFromResponse(code, httpURLConnection);
            default:
                CompanionUtilLogUtil.e(TAG, "got invalid response:" + code);
                throw new CompanionUtilHttpResponseException(code, "unexpected status code: " + code);
        }
    }

    public final CompanionUtilAccount parseFromResponse(HttpURLConnection httpURLConnection) {
        try {
            // Any failure, from opening the stream to a missing key, is logged and gives null, so
            // getAccount can return null even for a 2xx status.
            InputStream in = httpURLConnection.getInputStream();
            String sResponse = getResponse(in);
            if (sResponse != null) {
                JSONObject jsonResponse = new JSONObject(sResponse);
                CompanionUtilAccount account = new CompanionUtilAccount();
                // accountId, mAccountId, onlineId and region are required, because getString
                // throws when a key is absent.
                account.accountId = jsonResponse.getString("accountId");
                account.mAccountId = jsonResponse.getString("mAccountId");
                account.onlineId = jsonResponse.getString("onlineId");
                account.region = jsonResponse.getString("region");
                if (jsonResponse.has("language")) {
                    account.language = jsonResponse.getString("language");
                }
                // False when the key is missing, so an absent flag reads as not available.
                account.ps4Available = jsonResponse.has("ps4Available") && jsonResponse.getBoolean("ps4Available");
                // The raw body is kept alongside the parsed fields.
                account.jsonString = sResponse;
                return account;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return null;
    }

    public final CompanionUtilHttpResponseLoginException parseErrorFromResponse(int httpStatus, HttpURLConnection httpURLConnection) {
        String errorMsg = "";
        try {
            InputStream err = httpURLConnection.getErrorStream();
            String sResponse = getResponse(err);
            // Holds the raw error body for the fallback, or null for an empty body, which string
            // concatenation then prints as "null".
            errorMsg = sResponse;
            if (sResponse != null) {
                JSONObject jsonResponse = new JSONObject(sResponse);
                JSONObject jsonError = jsonResponse.getJSONObject("error");
                // The code must sit under error.code and parse as an int; a NumberFormatException
                // falls to the generic catch and so to the fallback.
                int code = Integer.parseInt(jsonError.getString("code"));
                return new CompanionUtilHttpResponseLoginException(httpStatus, code, "unexpected response: " + sResponse);
            }
        } catch (JSONException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return new CompanionUtilHttpResponseLoginException(httpStatus, "unexpected response: " + errorMsg);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it in every case. An empty body or any read
     * failure gives null rather than an empty string.
     */
    public final String getResponse(InputStream in) {
        String str = null;
        if (in != null) {
            try {
                String DEFAULT_ENCODING = "UTF-8";
                byte[] buf = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    int len = 0;
                    // With a 1024-byte buffer, read returns 0 never and -1 only at end of stream,
                    // so the loop copies the body to its end.
                    while((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    if (out.size() > 0) {
                        str = new String(out.toByteArray(), DEFAULT_ENCODING);
                    }
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "close(in) failed:" + e.getMessage());
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        CompanionUtilLogUtil.w(TAG, "close(out) failed:" + e.getMessage());
                    }
                }
            } catch(Exception e) {
                CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
        return str;
    }
}
