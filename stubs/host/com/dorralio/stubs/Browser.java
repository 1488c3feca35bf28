package com.dorralio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's browser (an app that the Robolectric phone does not have), and for the
 * rest of the phone that starts activities. {@link #run} turns the phone's main thread: each
 * activity that the app starts is created, and each web page that it opens with a VIEW intent is
 * fetched, with the browser's cookies. On the account network's sign-in page the stand-in user
 * signs in (or presses Cancel, when {@link #cancel} is set); the browser follows the redirects to
 * the first address that is not a web page and opens it as the phone would: with a VIEW intent
 * to the app activity whose intent filter takes it. For an app activity that shows a web view, it
 * plays the web view's engine (which does not navigate on the Robolectric phone): it fetches the
 * page that the view loads, with the phone's web view cookies, and hands the redirect to the
 * view's WebViewClient.
 */
public final class Browser {
	/** Whether the user presses Cancel on the sign-in page. */
	public static volatile boolean cancel;
	/** The sign-in ID that the user types on the sign-in page. */
	public static volatile String signInId = AccountNetwork.SIGN_IN_ID;

	private static final List<String> opened = new ArrayList<>();
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private static CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private static final Pattern INPUT = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"");
	private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");

	private Browser() {
	}

	/** Forgets the pages, cookies and screens of earlier runs. */
	public static synchronized void reset() {
		cancel = false;
		signInId = AccountNetwork.SIGN_IN_ID;
		opened.clear();
		screens.clear();
		cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/** The web pages that the app opened, oldest first. */
	public static synchronized List<String> opened() {
		return new ArrayList<>(opened);
	}

	/** Turns the main thread, starting what the app starts, until done (at most 30 s). */
	public static void run(BooleanSupplier done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not finish in 30 s");
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null)
				Thread.sleep(5);
			else
				start(next);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Starts what the app started: a web page in the browser, else the activity. */
	public static void start(Intent intent) throws Exception {
		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
				&& ("https".equals(data.getScheme()) || "http".equals(data.getScheme()))) {
			synchronized (Browser.class) {
				opened.add(data.toString());
			}
			System.out.println("browser: " + data);
			for (ActivityController<? extends Activity> screen : screens)
				if (!screen.get().isFinishing())
					screen.pause();
			String back = browse(data.toString(), false);
			if (back != null)
				open(new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE));
			for (ActivityController<? extends Activity> screen : screens)
				if (!screen.get().isFinishing())
					screen.resume();
		} else {
			open(intent);
		}
	}

	/** Creates the activity that the intent names, or that its filter resolves to (null if none). */
	public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		String name;
		if (intent.getComponent() != null) {
			name = intent.getComponent().getClassName();
		} else {
			ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (found == null) {
				System.out.println("browser: no app opens " + intent.getData());
				return null;
			}
			name = found.activityInfo.name;
		}
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		WebView view = webView(screen.get().getWindow().getDecorView());
		String page = view == null ? null : shadowOf(view).getLastLoadedUrl();
		if (page != null) {
			synchronized (Browser.class) {
				opened.add(page);
			}
			System.out.println("web view: " + page);
			String back = browse(page, true);
			if (back != null)
				shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(back));
		}
		return screen;
	}

	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return true;
			}

			@Override
			public boolean isRedirect() {
				return true;
			}

			@Override
			public boolean hasGesture() {
				return false;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return Map.of();
			}
		};
	}

	/**
	 * Fetches the page and follows its redirects and the sign-in form; returns the first address
	 * that is not a web page, or null when the browser stays on a page. The web view keeps its
	 * cookies in the phone's CookieManager, the browser in its own jar.
	 */
	public static String browse(String url, boolean webView) throws IOException {
		android.webkit.CookieManager viewCookies = android.webkit.CookieManager.getInstance();
		String method = "GET";
		String form = null;
		for (int hop = 0; hop < 10; hop++) {
			URI uri = URI.create(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(method);
			if (webView && viewCookies.getCookie(url) != null)
				connection.addRequestProperty("Cookie", viewCookies.getCookie(url));
			else if (!webView)
				for (Map.Entry<String, List<String>> header : cookies.get(uri, Map.of()).entrySet())
					for (String value : header.getValue())
						connection.addRequestProperty(header.getKey(), value);
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			if (!webView)
				cookies.put(uri, connection.getHeaderFields());
			else
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
					if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
						for (String cookie : header.getValue())
							viewCookies.setCookie(url, cookie);
			String location = connection.getHeaderField("Location");
			String body = read(connection);
			if (status / 100 == 3 && location != null) {
				String next = uri.resolve(location).toString();
				if (!next.startsWith("https:") && !next.startsWith("http:"))
					return next;
				url = next;
				method = "GET";
				form = null;
				continue;
			}
			Matcher action = FORM.matcher(body);
			if (status != 200 || !action.find())
				return null;
			StringBuilder fields = new StringBuilder();
			Matcher input = INPUT.matcher(body);
			while (input.find()) {
				String name = unescape(input.group(1));
				String value = unescape(input.group(2));
				if (name.equals("signin_id"))
					value = signInId;
				else if (name.equals("password"))
					value = AccountNetwork.PASSWORD;
				fields.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
			}
			fields.append("action=").append(cancel ? "cancel" : "signin");
			url = uri.resolve(unescape(action.group(1))).toString();
			method = "POST";
			form = fields.toString();
		}
		return null;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		InputStream in;
		try {
			in = connection.getInputStream();
		} catch (IOException e) {
			in = connection.getErrorStream();
		}
		if (in == null)
			return "";
		try (InputStream body = in) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			body.transferTo(buffer);
			return buffer.toString(StandardCharsets.UTF_8);
		}
	}

	private static String unescape(String text) {
		return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&");
	}
}
