/*
 * Tests both downFile forms of HttpDownloadUtil against an in-process JDK HttpServer on loopback.
 * The handler answers /none.png with 404, /cut.png with a body cut off after three bytes, and
 * every other path with a two-line UTF-8 text naming the path. Setting servesNone turns both
 * special paths into normal text. The text form returns the body as a String or null; the file
 * form returns 0, 1 or -1 and must leave no file behind after a failure.
 */
package com.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HttpDownloadUtilTest {
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile boolean servesNone;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!servesNone && exchange.getRequestURI().getPath().equals("/none.png")) {
					// A response length of -1 sends the status with no body.
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				if (!servesNone && exchange.getRequestURI().getPath().equals("/cut.png")) {
					// the connection drops partway through the body
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
					exchange.getResponseBody().flush();
					// Length 0 above means a chunked body of unknown size, so throwing after the
					// flush ends the exchange partway and the client only sees the stream break.
					throw new IOException("connection lost");
				}
				byte[] body = ("第一行\nline two of " + exchange.getRequestURI().getPath() + "\n").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void downloadsText() {
		// The text form drops the line breaks: "第一行\nline two of /a.txt\n" comes back joined as
		// one line.
		assertEquals("第一行line two of /a.txt", new HttpDownloadUtil().downFile(base + "/a.txt"));
	}

	@Test
	public void downloadsAFileOnceThenFindsItThere() throws IOException {
		// The files/ directory doesn't exist yet, so the first call has to create it.
		String dir = Files.createTempDirectory("download").toString() + "/files/";
		HttpDownloadUtil util = new HttpDownloadUtil();
		assertEquals(0, util.downFile(base + "/b.txt", dir, "b.txt"));
		assertEquals("第一行\nline two of /b.txt\n", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), StandardCharsets.UTF_8));
		// With the file already in place, the second call returns 1 instead of 0.
		assertEquals(1, util.downFile(base + "/b.txt", dir, "b.txt"));
	}

	@Test
	public void aFailedDownloadGivesMinusOneAndLeavesNoFileSoALaterCallTriesAgain() throws IOException {
		String dir = Files.createTempDirectory("download").toString() + "/files/";
		HttpDownloadUtil util = new HttpDownloadUtil();
		assertEquals(-1, util.downFile(base + "/none.png", dir, "none.png"));
		// Nothing listens on loopback port 1 here, so the connection fails before any response
		// arrives.
		assertEquals(-1, util.downFile("http://127.0.0.1:1/none.png", dir, "none.png"));
		assertFalse(new File(dir, "none.png").exists());
		assertEquals(-1, util.downFile(base + "/cut.png", dir, "cut.png"));
		assertFalse(new File(dir, "cut.png").exists());
		servesNone = true;
		// Once the server answers normally, both calls return 0, not 1, which shows the failed
		// attempts left nothing behind that counts as already downloaded.
		assertEquals(0, util.downFile(base + "/none.png", dir, "none.png"));
		assertEquals(0, util.downFile(base + "/cut.png", dir, "cut.png"));
	}

	@Test
	public void aFailedTextDownloadGivesNullNotTheTextSoFar() {
		// Null, rather than the three bytes read before the break.
		assertNull(new HttpDownloadUtil().downFile(base + "/cut.png"));
		assertNull(new HttpDownloadUtil().downFile("http://127.0.0.1:1/a.txt"));
	}
}
