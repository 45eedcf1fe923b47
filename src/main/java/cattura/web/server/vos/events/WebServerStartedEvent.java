/*
 * Carries the server once started; PluginServer waits for it before sending requests.
 */
package cattura.web.server.vos.events;

import org.webbitserver.WebServer;

/**
 * Emitted once the server has started.
 */
public class WebServerStartedEvent {

	private final WebServer _webServer;

	public WebServerStartedEvent(WebServer $webServer) {
		_webServer = $webServer;
	}

	public WebServer getWebServer() {
		return _webServer;
	}
}
