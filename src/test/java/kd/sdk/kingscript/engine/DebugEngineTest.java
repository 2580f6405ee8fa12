/*
 * Starts debug engines on a free loopback port and probes them with raw WebSocket upgrade
 * requests: a 101 status shows that a path is served, any other status or -1 that it is not.
 * Engines built from one initializer share the port but get separate paths, and each path stops
 * being served when its engine closes. Another test runs main in a child JVM to time close while a
 * second thread is still evaluating, and a last one checks engines handed out by a debug pool.
 */
package kd.sdk.kingscript.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.pool.KingScriptEnginePool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A debug engine serves the inspector on 127.0.0.1 under a path of its own until it is closed.
 */
class DebugEngineTest {

	@TempDir
	Path root;

	@Test
	void debugEngineServesInspectorUntilClosed() throws Exception {
		Files.createDirectories(root.resolve("@demo/app"));
		Files.writeString(root.resolve("@demo/app/package.json"), "{\"name\":\"@demo/app\"}");
		Files.writeString(root.resolve("@demo/app/d.ts"), "import {b} from './b'; export const r: number = b + 1;");
		Files.writeString(root.resolve("@demo/app/b.ts"), "export const b = 41;");
		// The port is found free and released, then given to the engines to listen on.
		int port = freePort();
		ScriptInitializer debug = o -> {
			o.getDebugOptions().setEnabled(true);
			o.getDebugOptions().setPort(port);
			o.setScriptStore(new ScriptStore.FileScriptStore(root));
			o.addModule(LibModule.ofStore("@demo/app"));
		};
		// Both engines come from one initializer and so share the same port.
		KingScriptEngine first = KingScriptEngine.create(debug);
		KingScriptEngine second = KingScriptEngine.create(debug);
		String firstPath = null;
		String secondPath = null;
		try {
			assertTrue(first.isDebuggable());
			firstPath = wsPath(first.getDebugUrl(), port);
			secondPath = wsPath(second.getDebugUrl(), port);
			assertNotEquals(firstPath, secondPath);
			assertEquals(101, handshake(port, firstPath));
			assertEquals(101, handshake(port, secondPath));
			assertEquals(Map.of("r", 42), Map.copyOf((Map<?, ?>) first.evalPath("@demo/app/d.ts")));
		} finally {
			first.close();
		}
		// Closing first stops only its own path; second's path stays served until second closes
		// too.
		try {
			assertNotEquals(101, handshake(port, firstPath));
			assertEquals(101, handshake(port, secondPath));
		} finally {
			second.close();
		}
		assertNotEquals(101, handshake(port, secondPath));

		// Without debug options the engine is not debuggable and has no URL.
		KingScriptEngine normal = KingScriptEngine.create();
		try {
			assertFalse(normal.isDebuggable());
			assertNull(normal.getDebugUrl());
		} finally {
			normal.close();
		}
	}

	@Test
	void closeReturnsWhileAnotherThreadIsInside() throws Exception {
		Path out = root.resolve("child.out");
		// A separate JVM lets the test bound the run and kill it if close never returns; its
		// output goes to child.out in the temp directory.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), DebugEngineTest.class.getName(), String.valueOf(freePort()))
				.directory(root.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		boolean ended = child.waitFor(90, TimeUnit.SECONDS);
		if (!ended) {
			// A forced kill leaves ended false, which the later assertion reports along with the
			// output.
			child.destroyForcibly().waitFor();
		}
		String printed = Files.readString(out);
		Matcher closed = Pattern.compile("closed in (\\d+) ms").matcher(printed);
		assertTrue(closed.find(), printed);
		// the debug engine's wait for the other thread's leave (about 10 s), then close returns
		assertTrue(Long.parseLong(closed.group(1)) < 30_000, printed);
		// The thread left inside sees its eval fail once the engine is closed.
		assertTrue(printed.contains("eval: kd.sdk.kingscript.exception.ScriptException: Engine has closed."), printed);
		assertTrue(ended, "the child JVM did not exit: " + printed);
		assertEquals(0, child.exitValue(), printed);
	}

	/**
	 * The child JVM of {@link #closeReturnsWhileAnotherThreadIsInside()}: closes a debug engine while another thread
	 * evaluates in it, then returns.
	 */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		KingScriptEngine engine = KingScriptEngine.create(o -> {
			o.getDebugOptions().setEnabled(true);
			o.getDebugOptions().setPort(port);
		});
		engine.eval("export const w = 1;");
		new Thread(() -> {
			try {
				// Busy-waits for 15 s, so this thread is still inside the engine when close runs
				// about 1 s after it starts.
				engine.eval("const t = Date.now(); while (Date.now() - t < 15000) {} export const r = 1;");
			} catch (Throwable e) {
				System.out.println("eval: " + e);
			}
		}).start();
		// Gives the other thread time to enter eval before close is called.
		Thread.sleep(1000);
		long start = System.currentTimeMillis();
		engine.close();
		System.out.println("closed in " + (System.currentTimeMillis() - start) + " ms");
	}

	@Test
	void debugPoolHandsOutDebugEngines() throws IOException {
		int port = freePort();
		KingScriptEnginePool pool = KingScriptEnginePool.getDebug("debugTest");
		// The initializer only sets the port; the engine is debuggable without setting enabled, as
		// the assertion below shows.
		pool.initialize(1, 1, o -> o.getDebugOptions().setPort(port));
		String path;
		try (KingScriptEngine engine = pool.acquire()) {
			assertTrue(engine.isDebuggable());
			path = wsPath(engine.getDebugUrl(), port);
			assertEquals(101, handshake(port, path));
		} finally {
			pool.destroy();
		}
		// After destroy the path is no longer served.
		assertNotEquals(101, handshake(port, path));
	}

	private static int freePort() throws IOException {
		// Port 0 asks the system for any free port, bound on loopback only with a backlog of 1.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static String wsPath(String url, int port) {
		Matcher m = Pattern.compile("devtools://devtools/bundled/js_app\\.html\\?ws=127\\.0\\.0\\.1:" + port + "/(\\S+)").matcher(url);
		assertTrue(m.matches(), url);
		return m.group(1);
	}

	/**
	 * The status of a WebSocket upgrade request for the path, -1 when the port refuses or closes the connection.
	 */
	private static int handshake(int port, String path) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A server that accepts but never answers runs into the 10 s timeout, an IOException,
			// and so -1.
			socket.setSoTimeout(10_000);
			OutputStream out = socket.getOutputStream();
			// The key is fixed and the reply's accept header is never checked; only the status
			// line is read.
			out.write(("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\n"
					+ "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
					+ "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			// A status line such as HTTP/1.1 101 Switching Protocols splits to 101; a stream
			// closed before any line gives null and so -1.
			return status == null ? -1 : Integer.parseInt(status.split(" ")[1]);
		} catch (IOException e) {
			return -1;
		}
	}
}
