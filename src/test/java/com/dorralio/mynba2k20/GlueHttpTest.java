package com.dorralio.mynba2k20;

import static com.dorralio.mynba2k20.Glue.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.dorralio.stubs.NativeGame;
import com.dorralio.stubs.PhoneHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The game's HTTP (getHTTPContent, postHTTPContent, cancelHTTPProcess) against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GlueHttpTest {
	private static final byte[] BODY = new byte[20000];

	static {
		for (int i = 0; i < BODY.length; i++)
			BODY[i] = (byte) (i * 7);
	}

	private HttpServer server;
	private final List<String> userAgents = new ArrayList<>();
	private final CountDownLatch release = new CountDownLatch(1);
	private final CountDownLatch slowDone = new CountDownLatch(1);
	private StaticLibLoader game;

	@Before
	public void start() throws IOException {
		PhoneHttp.install();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> {
			userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			String range = exchange.getRequestHeaders().getFirst("Range");
			Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range.trim());
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			if (matcher != null && matcher.matches()) {
				int from = Integer.parseInt(matcher.group(1)), to = Integer.parseInt(matcher.group(2));
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BODY.length);
				send(exchange, 206, Arrays.copyOfRange(BODY, from, to + 1));
			} else {
				send(exchange, 200, BODY);
			}
		});
		server.createContext("/echo", exchange -> {
			byte[] posted = exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			send(exchange, 200, ("got " + exchange.getRequestMethod() + " " + new String(posted, "UTF-8")).getBytes("UTF-8"));
		});
		server.createContext("/slow", exchange -> {
			exchange.sendResponseHeaders(200, BODY.length);
			OutputStream out = exchange.getResponseBody();
			out.write(BODY, 0, 100);
			out.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
				out.write(BODY, 100, BODY.length - 100);
			} catch (InterruptedException | IOException ignored) {
			}
			exchange.close();
			slowDone.countDown();
		});
		server.start();
		game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private int port() {
		return server.getAddress().getPort();
	}

	/** The calls of deliverHTTPResults for this request; the last one, with no data, ends it. */
	private static List<NativeGame.Call> results(long ptr) {
		List<NativeGame.Call> found = new ArrayList<>();
		for (NativeGame.Call call : NativeGame.calls("deliverHTTPResults"))
			if ((Long) call.args[0] == ptr)
				found.add(call);
		return found;
	}

	private static boolean ended(long ptr) {
		for (NativeGame.Call call : results(ptr))
			if ((Integer) call.args[2] != 199)
				return true;
		return false;
	}

	/** Joins the 199 blocks; each is at most maxBlock bytes. */
	private static byte[] blocks(long ptr, int maxBlock) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (NativeGame.Call call : results(ptr)) {
			if ((Integer) call.args[2] != 199)
				continue;
			byte[] block = (byte[]) call.args[1];
			assertTrue("block of " + block.length, block.length <= maxBlock);
			all.write(block, 0, block.length);
		}
		return all.toByteArray();
	}

	@Test
	public void getStreamsTheBodyInBlocksThenStatusAndHeaders() {
		game.getHTTPContent(11L, "127.0.0.1", "data", port(), false, "", "GET", 0);
		until(() -> ended(11L));

		assertArrayEquals(BODY, blocks(11L, 8192));
		List<NativeGame.Call> results = results(11L);
		assertTrue(results.size() >= 4);
		NativeGame.Call last = results.get(results.size() - 1);
		assertNull(last.args[1]);
		assertEquals(200, last.args[2]);
		assertTrue((String) last.args[4], ((String) last.args[4]).contains("Content-length:" + BODY.length));
		assertEquals("application/octet-stream", last.args[5]);
		assertEquals(List.of("GameClient"), userAgents);
		// The task was handed to native while it ran, and taken back at the end.
		List<NativeGame.Call> registered = NativeGame.calls("setHTTPProcessInstance");
		assertTrue(registered.get(0).args[1] instanceof AsyncTask);
		assertNull(registered.get(registered.size() - 1).args[1]);
	}

	@Test
	public void getHonoursARangeAndReadsInBlocksOfItsLength() {
		game.getHTTPContent(12L, "127.0.0.1", "/data", port(), false, "Range: bytes=1000-1099\nX-Game:1", "GET", 0);
		until(() -> ended(12L));

		assertArrayEquals(Arrays.copyOfRange(BODY, 1000, 1100), blocks(12L, 100));
		List<NativeGame.Call> results = results(12L);
		assertEquals(206, results.get(results.size() - 1).args[2]);
	}

	@Test
	public void postSendsTheBodyAndDeliversTheAnswerOnce() throws Exception {
		game.postHTTPContent(13L, "127.0.0.1", "echo", port(), false, "score=42".getBytes("UTF-8"), "Content-Type:text/plain", "POST", 0);
		until(() -> !results(13L).isEmpty());

		List<NativeGame.Call> results = results(13L);
		assertEquals(1, results.size());
		assertEquals("got POST score=42", new String((byte[]) results.get(0).args[1], "UTF-8"));
		assertEquals(200, results.get(0).args[2]);
		assertEquals("text/plain", results.get(0).args[5]);
	}

	@Test
	public void cancelStopsARunningGet() throws Exception {
		game.getHTTPContent(14L, "127.0.0.1", "slow", port(), false, "", "GET", 0);
		until(() -> !results(14L).isEmpty());
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) NativeGame.calls("setHTTPProcessInstance").get(0).args[1];
		Thread.sleep(200);

		game.cancelHTTPProcess(task, true);
		release.countDown();
		assertTrue(slowDone.await(10, TimeUnit.SECONDS));
		until(() -> task.getStatus() == AsyncTask.Status.FINISHED);

		assertEquals(1, results(14L).size());
		assertEquals(100, ((byte[]) results(14L).get(0).args[1]).length);
	}

	@Test
	public void failuresDeliverTheirCodes() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		game.getHTTPContent(15L, "127.0.0.1", "data", closed, false, "", "GET", 0);
		until(() -> ended(15L));
		game.getHTTPContent(16L, "127.0.0.1", "missing", port(), false, "", "GET", 0);
		until(() -> ended(16L));
		game.postHTTPContent(17L, "127.0.0.1", "echo", closed, false, new byte[1], "", "POST", 0);
		until(() -> !results(17L).isEmpty());

		assertEquals(1016, results(15L).get(0).args[2]);
		assertEquals(404, results(16L).get(0).args[2]);
		assertEquals(1016, results(17L).get(0).args[2]);
		assertNull(results(17L).get(0).args[1]);
	}
}
