/*
 * Webbit handler that fetches the request's session from the proxy, which also receives the
 * response, before continuing the chain.
 */
package cattura.web.server.services;

import cattura.web.server.proxies.UserSessionProxy;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class SessionService implements HttpHandler {
    private final UserSessionProxy _userSessionProxy;

    public SessionService(UserSessionProxy userSessionProxy) {
        _userSessionProxy = userSessionProxy;
    }

    @Override
    public void handleHttpRequest(HttpRequest httpRequest, HttpResponse response, HttpControl control) throws Exception {
        // Attaches the session under "session" for later handlers.
        httpRequest.data("session", _userSessionProxy.getSessionForRequest(httpRequest, response));
        // Reached only after the proxy call returns; an exception from it leaves this method
        // without calling the next handler.
        control.nextHandler();
    }
}
