package cattura.web.server;

import static org.junit.Assert.assertTrue;

import cattura.web.server.vos.Parameters;
import cattura.web.server.vos.events.WebServerEvent;
import cattura.web.server.vos.events.WebServerStartedEvent;

import com.cattura.share.processor.Processor;

import host.Agent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.webbitserver.HttpHandler;
import org.webbitserver.WebServer;

/** Loads the plug-in in the host stand-in, as the start does, and adds a handler on WebServerEvent. */
public class PluginServer {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	final Agent agent;
	final int port;
	WebServer webServer;
	private final HttpHandler _handler;
	private final CountDownLatch _started = new CountDownLatch(1);

	PluginServer(int $port, HttpHandler $handler, String... $settings) {
		port = $port;
		_handler = $handler;
		// The port goes last, for example ("superuser-mode=true") becomes ["superuser-mode=true",
		// "port=54321"].
		String[] settings = Arrays.copyOf($settings, $settings.length + 1);
		settings[$settings.length] = "port=" + $port;
		agent = new Agent(new Parameters(settings).toSettings());
		agent.subscribe(this);
		// pluginsFound is not called here, so UserCommandsTest can send commands without a server,
		// and the taken-port test can trigger the load itself.
		agent.load(new WebServerPlugin());
	}

	static PluginServer start(HttpHandler $handler, String... $settings) throws Exception {
		PluginServer server = new PluginServer(freePort(), $handler, $settings);
		server.agent.pluginsFound();
		// The test fails if the server has not reported started within 10 seconds.
		assertTrue(server._started.await(10, TimeUnit.SECONDS));
		return server;
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. The socket is closed on return, so the plug-in
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Every record that the logger takes from now on, at any level. */
	static List<LogRecord> capture(Logger $logger) {
		List<LogRecord> records = new CopyOnWriteArrayList<>();
		// Level ALL lets FINEST records through to the handler. The handler stays on the logger
		// after the test.
		$logger.setLevel(Level.ALL);
		$logger.addHandler(new Handler() {
			@Override public void publish(LogRecord $record) { records.add($record); }
			@Override public void flush() {}
			@Override public void close() {}
		});
		return records;
	}

	@Processor.Subscribe(type = WebServerEvent.class)
	public void onWebServer(WebServerEvent $event) {
		// Stays null when no WebServerEvent arrives, which the taken-port test asserts.
		webServer = $event.getWebServer();
		webServer.add(_handler);
	}

	@Processor.Subscribe(type = WebServerStartedEvent.class)
	public void onStarted(WebServerStartedEvent $event) {
		_started.countDown();
	}

	HttpRequest.Builder request(String $path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + $path));
	}

	HttpResponse<String> send(HttpRequest.Builder $request) throws Exception {
		return CLIENT.send($request.build(), HttpResponse.BodyHandlers.ofString());
	}

	void stop() throws Exception {
		// get blocks until the server has stopped.
		webServer.stop().get();
	}
}
