/*
 * Looks up a base URL for a service name. getBaseUrl sends a bearer-authorised GET to the lookup
 * URL with the encoded name appended, and handleResponse routes the status by its hundreds digit.
 * A 2xx body yields a CompanionUtilBaseUrl holding its url field, or null when the body is empty
 * or lacks that field. Other 1xx to 5xx statuses become a CompanionUtilWebApiException carrying
 * the error code, the message and, for 429, the rate-limit header value.
 */
package com.ralverio.companionutil.web;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionUtilBaseUrlClient {
    /** 本クラスのタグ名. */
    public static final String TAG = CompanionUtilBaseUrlClient.class.getSimpleName();
    /**
     * 環境名.
     */
    public String mNpName = "";

    public CompanionUtilBaseUrlClient(String npName) {
        // A null name keeps the empty default, so getAuthUrl never substitutes null.
        if(npName != null) {
            mNpName = npName;
        }
    }

    /**
     * Non-null only while getBaseUrl runs, and cleared in its finally block.
     */
    public HttpURLConnection mHttpURLConnection;

    public CompanionUtilBaseUrl getBaseUrl(String accessToken, String serviceName) throws CompanionUtilWebApiException, IOException {
        HttpURLConnection httpURLConnection = null;
        try {
            // The name is form-encoded before it is appended, so "my service" becomes my+service
            // and a slash becomes %2F, keeping the name a single path segment.
            URL url = new URL(getAuthUrl() + URLEncoder.encode(serviceName, "UTF-8"));
            httpURLConnection = (HttpURLConnection)url.openConnection();

            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);
            // Redirects are not followed, so a 3xx goes through the error path.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            // The token travels as a Bearer credential in the Authorization header.
            httpURLConnection.addRequestProperty("Authorization", "Bearer " + accessToken);

            // 処理中のコネクションを保持しておく
            mHttpURLConnection = httpURLConnection;
            return handleResponse(httpURLConnection);
        } finally {
            mHttpURLConnection = null;
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    public final String getAuthUrl() {
        // The asterisk is matched literally through Pattern.quote. The trailing slash makes the
        // encoded service name the last path segment.
        return "https://asm.*.community.example/asm/v1/apps/me/baseUrls/".replaceAll(Pattern.quote("*"), mNpName);
    }

    public final CompanionUtilBaseUrl handleResponse(HttpURLConnection httpURLConnection) throws IOException {
        int code = httpURLConnection.getResponseCode();

        // A 429 falls in the 400 bucket and so reaches parseErrorFromResponse, which also reads
        // the rate-limit header. A -1 or any status of 600 or more reaches default.
        switch (code / 100 * 100) {
            case 200://OK
                CompanionUtilLogUtil.v(TAG, "got response successfully");
                return parseFromResponse(httpURLConnection);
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
                throw parseErrorFromResponse(code, httpURLConnection);
            default:
                CompanionUtilLogUtil.e(TAG, "got invalid response:" + code);
                // Statuses outside the known buckets throw the same exception type that the error
                // branch returns.
                throw new CompanionUtilWebApiException("unexpected status code", code);
        }
    }

    public final CompanionUtilBaseUrl parseFromResponse(HttpURLConnection httpURLConnection) {
        try {
            // Any failure, including a body without url, is logged and yields null rather than an
            // exception.
            InputStream in = httpURLConnection.getInputStream();
            String sResponse = getResponse(in);
            if (sResponse != null) {
                JSONObject jsonResponse = new JSONObject(sResponse);
                CompanionUtilBaseUrl baseUrl = new CompanionUtilBaseUrl();
                baseUrl.url = jsonResponse.getString("url");
                return baseUrl;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return null;
    }

    public final CompanionUtilWebApiException parseErrorFromResponse(int httpStatus, HttpURLConnection httpURLConnection) {
        // Read before the body so that both return paths carry it; it is null for every status
        // except 429.
        String remainingTime = getHeader(httpStatus,httpURLConnection);
        String message = "";
        try {
            InputStream err = httpURLConnection.getErrorStream();
            String sResponse = getResponse(err);
            // message starts as the raw body and is replaced only when error.message exists. If
            // code or message is missing, the fallback is built from the raw body.
            message = sResponse;
            if (sResponse != null) {
                JSONObject jsonResponse = new JSONObject(sResponse);
                JSONObject jsonError = jsonResponse.getJSONObject("error");
                // error.code must be a string that parses as an int; otherwise the generic catch
                // leads to the fallback.
                int code = Integer.parseInt(jsonError.getString("code"));
                message = jsonError.getString("message");
                return new CompanionUtilWebApiException(sResponse, httpStatus, code, message, remainingTime);
            }
        } catch (JSONException e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        } catch (Exception e) {
            CompanionUtilLogUtil.w(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return new CompanionUtilWebApiException(message, httpStatus, remainingTime);
    }

    /**
     * Same reading rules as the account client: the body is decoded as UTF-8, the stream is always
     * closed, and an empty body or a read failure gives null.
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

    // 429 の場合のみ次に利用可能になる時刻のヘッダーを返す
    public final String getHeader(int httpStatus, HttpURLConnection httpURLConnection){
        String remainingTime = null;
        if(httpStatus == 429){
            // getHeaderField gives null when the header is absent, so a 429 without it also
            // carries null.
            remainingTime = httpURLConnection.getHeaderField("X-RateLimit-Next-Available");
        }
        return remainingTime;
    }
}
