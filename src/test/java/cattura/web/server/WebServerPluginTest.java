/*
 * Starts a fresh server for each test with a handler that echoes the request's user name, and
 * stops it afterwards. The tests cover Basic credentials against stored users, superuser session
 * cookies and their expiry, and a port that is already bound.
 */
package cattura.web.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cattura.web.server.interfaces.User;
import cattura.web.server.vos.Parameters;

import host.Agent;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.webbitserver.HttpHandler;

public class WebServerPluginTest {

	/** Answers with the name of the request's user, or "none". */
	private static final HttpHandler USER_NAME = (request, response, control) -> {
		User user = (User)request.data("user");
		response.content(user != null ? user.getUsername() : "none").end();
	};

	private PluginServer _server;

	@After
	public void stop() throws Exception {
		// Stays null in the taken-port test, which never calls start and has no server to stop.
		if (_server != null) {
			_server.stop();
		}
	}

	private HttpResponse<String> get(String $path, String... $headers) throws Exception {
		// headers takes alternating names and values; with none given, the builder is sent
		// unchanged.
		return _server.send($headers.length == 0 ? _server.request($path) : _server.request($path).headers($headers));
	}

	private static String basic(String $credentials) {
		return "Basic " + Base64.getEncoder().encodeToString($credentials.getBytes());
	}

	@Test
	public void basicCredentialsOfAStoredUserGiveThatUserAndEachRequestIsLogged() throws Exception {
		_server = PluginServer.start(USER_NAME);
		// Captures the plug-in's own logger, where each request is logged.
		List<LogRecord> log = PluginServer.capture(WebServerPlugin.getInfo().getLogger());
		_server.agent.send("CREATE_USER", new Parameters("username=alice", "password=secret").toSettings());

		assertEquals("alice", get("/x?a=1", "Authorization", basic("alice:secret")).body());
		// A wrong password gives no user rather than an error.
		assertEquals("none", get("/x", "Authorization", basic("alice:wrong")).body());
		assertEquals("none", get("/x").body());
		// The per-request record is at FINEST and carries the URI with its query as its third
		// parameter.
		assertTrue(log.stream().anyMatch(record -> record.getLevel() == Level.FINEST
				&& "/x?a=1".equals(record.getParameters()[2])));
	}

	@Test
	public void superuserModeGivesASessionCookieThatLastsUntilIdlePastTheExpiry() throws Exception {
		// Sessions expire after one idle second.
		_server = PluginServer.start(USER_NAME, "superuser-mode=true", "session-expiry-seconds=1");
		HttpResponse<String> first = get("/");
		// Keeps only "name=value" before the first ";", which is the form a Cookie header takes.
		String cookie = first.headers().firstValue("Set-Cookie").get().split(";")[0];
		assertTrue(cookie.startsWith("session="));
		assertEquals("superuser", first.body());

		HttpResponse<String> again = get("/", "Cookie", cookie);
		assertEquals("superuser", again.body());
		// A live session is reused and marked as used, so no new cookie is set.
		assertFalse(again.headers().firstValue("Set-Cookie").isPresent());

		// 1200 ms idle exceeds the one-second expiry, so the old session is dropped and a new one
		// with a new id is set.
		Thread.sleep(1200);
		String renewed = get("/", "Cookie", cookie).headers().firstValue("Set-Cookie").get().split(";")[0];
		assertNotEquals(cookie, renewed);
	}

	@Test
	public void aTakenPortStopsTheLoadAndNoServerIsMade() throws Exception {
		List<LogRecord> log = PluginServer.capture(Logger.getLogger(Agent.class.getName()));
		// Holding this socket open keeps the port bound, so the plug-in cannot take it.
		try (ServerSocket taken = new ServerSocket(PluginServer.freePort())) {
			PluginServer server = new PluginServer(taken.getLocalPort(), USER_NAME);
			server.agent.pluginsFound();

			// The load stops before WebServerEvent, so onWebServer never ran.
			assertNull(server.webServer);
			assertTrue(log.stream().anyMatch(record -> record.getThrown().getMessage()
					.startsWith("Port " + taken.getLocalPort() + " is not available!")));
		}
	}
}
