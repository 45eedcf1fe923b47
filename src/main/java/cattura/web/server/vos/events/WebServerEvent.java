/*
 * Hands listeners the server before it starts, together with the list of authenticators used to
 * find the request's user.
 */
package cattura.web.server.vos.events;

import cattura.web.server.interfaces.User;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.webbitserver.HttpRequest;
import org.webbitserver.WebServer;

/**
 * Emitted before the server starts, so that listeners can add handlers and authenticators.
 */
public class WebServerEvent {

	private final WebServer _webServer;
	/**
	 * Stored and returned as given, without a copy, so a listener that adds to it changes the list
	 * the emitter passed in.
	 */
	private final List<Function<HttpRequest, Optional<User>>> _authenticators;

	public WebServerEvent(WebServer $webServer, List<Function<HttpRequest, Optional<User>>> $authenticators) {
		_webServer = $webServer;
		_authenticators = $authenticators;
	}

	public WebServer getWebServer() {
		return _webServer;
	}

	public List<Function<HttpRequest, Optional<User>>> getAuthenticators() {
		return _authenticators;
	}
}
