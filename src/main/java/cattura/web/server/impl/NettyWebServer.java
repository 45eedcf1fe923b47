package cattura.web.server.impl;

import java.net.SocketAddress;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * webbit's Netty server whose setters keep this type, so that a chain of them can end with
 * logger(Logger).
 */
public class NettyWebServer extends org.webbitserver.netty.NettyWebServer {
    public NettyWebServer(Executor executor, SocketAddress socketAddress, URI publicUri) {
        super(executor, socketAddress, publicUri);
    }

    /**
     * The return type is narrowed to this class so that a chain of setters can continue to
     * logger(Logger).
     */
    @Override
    public NettyWebServer maxContentLength(int maxContentLength) {
        super.maxContentLength(maxContentLength);
        return this;
    }

    @Override
    public NettyWebServer staleConnectionTimeout(long millis) {
        super.staleConnectionTimeout(millis);
        return this;
    }

    /** Reports connection exceptions to the logger. */
    public NettyWebServer logger(Logger logger) {
        // Each exception is logged at WARNING with the name of the thread it happened on.
        connectionExceptionHandler((thread, exception) ->
                logger.log(Level.WARNING, "Connection exception on " + thread.getName(), exception));
        return this;
    }
}
