/*
 * Logs each request's remote address, method, URI and headers at FINEST level, then passes control
 * to the next handler without touching the response.
 */
package cattura.web.server.services;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class RequestLoggerService implements HttpHandler {
    private static final String LOG_FORMAT = "address={0}; request=[{1} {2}]; headers={3}";

    private final Logger _logger;

    public RequestLoggerService(Logger logger) {
        _logger = logger;
    }

    @Override
    public void handleHttpRequest(HttpRequest httpRequest, HttpResponse response, HttpControl control) {
        // The array order fills placeholders {0} to {3} of LOG_FORMAT; the record is dropped
        // unless the logger accepts FINEST.
        _logger.log(Level.FINEST, LOG_FORMAT, new Object[] {
                httpRequest.remoteAddress(),
                httpRequest.method(),
                httpRequest.uri(),
                httpRequest.allHeaders()
        });

        control.nextHandler();
    }
}
