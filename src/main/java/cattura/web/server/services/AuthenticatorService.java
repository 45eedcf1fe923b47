/*
 * Resolves the request's user by trying each authenticator function in list order, stores the
 * first match under request data "user" (null if none), then passes control to the next handler.
 */
package cattura.web.server.services;

import cattura.web.server.interfaces.User;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class AuthenticatorService implements HttpHandler {
    private final List<Function<HttpRequest, Optional<User>>> _authenticators;

    public AuthenticatorService(List<Function<HttpRequest, Optional<User>>> authenticators) {
        _authenticators = authenticators;
    }

    public void handleHttpRequest(HttpRequest httpRequest, HttpResponse response, HttpControl control) throws Exception {
        // The stream is lazy, so authenticators after the first non-empty Optional are never
        // applied; an empty list gives null.
        final User user = _authenticators.stream()
                .map((authenticator) -> authenticator.apply(httpRequest))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElse(null);

        httpRequest.data("user", user);
        control.nextHandler();
    }
}
