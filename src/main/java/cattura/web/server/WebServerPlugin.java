/*
 * Sets up the plugin's HTTP server in two stages. On load it registers the authentication, user
 * and session proxies and the user commands on the facade, then reads port, host, threading,
 * session-expiry and superuser settings. It builds the two authenticators and configures the
 * server without starting it. When the plugins-found event arrives, it publishes a WebServerEvent
 * carrying the server and the authenticator list, then starts the server and reports the outcome
 * asynchronously. onLoad must complete before onPluginsFound does anything; the same list instance
 * is handed to both the AuthenticatorService and the WebServerEvent.
 */
package cattura.web.server;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.io.network.NetworkUtils;
import cattura.utils.settings.Settings;
import cattura.web.server.commands.UserCommands;
import cattura.web.server.impl.NettyWebServer;
import cattura.web.server.interfaces.Authenticator;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.AuthenticationProxy;
import cattura.web.server.proxies.UserProxy;
import cattura.web.server.proxies.UserSessionProxy;
import cattura.web.server.services.AuthenticatorService;
import cattura.web.server.services.RequestLoggerService;
import cattura.web.server.services.SessionService;
import cattura.web.server.vos.events.WebServerEvent;
import cattura.web.server.vos.events.WebServerStartedEvent;

import com.cattura.share.processor.Processor;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpRequest;
import org.webbitserver.WebServer;

@PluginImplementation
public class WebServerPlugin implements Plugin
{
	public static final String NAME = WebServerPlugin.class.getName();
	
	private static final int          DEFAULT_PORT           = 8888;
	private static final String       DEFAULT_HOST           = "0.0.0.0";
	/**
	 * Used when session-expiry-seconds is absent, giving 3600 seconds.
	 */
	private static final Duration     DEFAULT_SESSION_EXPIRY = Duration.of( 1, ChronoUnit.HOURS );
	
	/**
	 * Keys looked up in the injected system settings during onLoad.
	 */
	public static final class Options
	{
		public static final String PORT             = "port";
		public static final String HOST             = "host";
		public static final String MULTITHREADED    = "multithreaded";
		public static final String SESSION_EXPIRY_SECONDS   = "session-expiry-seconds";
		public static final String SUPERUSER_MODE   = "superuser-mode";
		
		private Options() { }
	}
	
	/**
	 * Static and injected; onLoad, onPluginsFound and createWebServer all log through its logger,
	 * so it must be set before any of them run.
	 */
	@Inject.Info
	@SuppressWarnings( {"StaticNonFinalField", "CanBeFinal"} )
	private static PluginInfo _info;
	
	public static PluginInfo getInfo() { return _info; }
	
	@Inject.Facade
	private Facade _facade;
	
	@Inject.SystemSettings
	private Settings _settings;
	
	private WebServer _webServer;
	
	/**
	 * Order matters: the session authenticator is added before the basic one in onLoad.
	 */
	private List<Function<HttpRequest, Optional<User>>> _authenticators = Lists.newArrayList();
	
	@On.Load
	public void onLoad()
	{
		// A failure here is routed to HANDLE_EXCEPTION and loading continues;
		// BasicUserAuthenticator later retrieves AuthenticationProxy by name on each call.
		try
		{
			_facade.registerProxy( new AuthenticationProxy() );
			_facade.registerProxy( new UserProxy() );
		}
		catch( Exception exception )
		{ _facade.sendNotification( "HANDLE_EXCEPTION", exception ); }
		
		// Both UPDATE_USER and CREATE_USER map to Save, which branches on the notification name.
		_facade.registerCommand( "UPDATE_USER",      new UserCommands.Save() );
		_facade.registerCommand( "CREATE_USER",      new UserCommands.Save() );
		_facade.registerCommand( "DELETE_USER",      new UserCommands.Delete() );
		
		final boolean multiThreaded = _settings.getBoolean( Options.MULTITHREADED ).orElse( true );
		final int port = _settings.getInteger( Options.PORT ).orElse( DEFAULT_PORT );
		
		// Throwing here leaves _webServer null, which makes onPluginsFound return without doing
		// anything.
		if( !NetworkUtils.isPortAvailable( port ) )
		{
			throw new RuntimeException( "Port " + port + " is not available! The " +
					"Web Server Plugin cannot load. Web Server related facilities will " +
					"be unavailable." );
		}
		
		boolean superuserModeEnabled = _settings.getBoolean( Options.SUPERUSER_MODE )
				.orElse( false );
		
		// For example, a setting of 900 gives 15-minute sessions, and no setting gives 3600
		// seconds.
		long sessionExpirySecs = _settings.getLong( Options.SESSION_EXPIRY_SECONDS )
				.orElse( DEFAULT_SESSION_EXPIRY.getSeconds() );
		
		// Must be registered before createWebServer, which retrieves it by NAME to build the
		// SessionService.
		_facade.registerProxy( new UserSessionProxy( superuserModeEnabled,
				Duration.of( sessionExpirySecs, ChronoUnit.SECONDS ) ) );
		
		_authenticators.add( new SessionAuthenticator() );
		_authenticators.add( new BasicUserAuthenticator() );
		
		final String host = _settings.getString( Options.HOST ).orElse( DEFAULT_HOST );
		
		_webServer = createWebServer( host, port, multiThreaded );
		
		_info.getLogger().log( Level.INFO, "Cattura CaptureCast Web Server Plugin loaded" );
	}
	
	@Processor.Subscribe( type = ConfiguratorPluginsFoundEvent.class )
	public void onPluginsFound( ConfiguratorPluginsFoundEvent event ) 
	{
		// Null when onLoad threw before the server was created.
		if( _webServer == null ) return;
		
		_info.getLogger().log( Level.INFO, "Web Server Plugin is creating web server." );
		// Sent before start(), so subscribers receive the server and the authenticator list while
		// the server is not yet running.
		_facade.sendNotification( "EMIT_EVENT",
				new WebServerEvent( _webServer, _authenticators ) );
		
		final Future<? extends WebServer> future = _webServer.start();
		
		final FutureCallback<WebServer> callback = new FutureCallback<WebServer>()
		{
			@Override public void onSuccess( WebServer server )
			{
				_facade.sendNotification( "EMIT_EVENT",
						new WebServerStartedEvent( server ) );
			}
			
			@Override public void onFailure( Throwable exception )
			{ _facade.sendNotification( "HANDLE_EXCEPTION", exception ); }
		};
		
		// listenInPoolThread turns the plain Future into a listenable one by waiting for it on a
		// pool thread. directExecutor then runs the callback on whichever thread completes it.
		Futures.addCallback( JdkFutureAdapters.listenInPoolThread( future ), callback,
				MoreExecutors.directExecutor() );
	}
	
	/**
	 * Returns the user of the request's "session" data, or empty when no session object is
	 * attached.
	 */
	private class SessionAuthenticator implements Authenticator
	{
		@Override public Optional<User> apply( HttpRequest httpRequest )
		{
			UserSessionProxy.Session session =
					(UserSessionProxy.Session)httpRequest.data( "session" );
			
			return Optional.ofNullable( session )
						.map( appSession -> appSession.getUser() );
		}
	}
	
	/**
	 * Checks username and password against the AuthenticationProxy. The proxy is looked up on
	 * every call rather than held.
	 */
	private class BasicUserAuthenticator extends Authenticator.BasicAuthenticator
	{
		@Override public Optional<User> apply( String username, String password )
		{
			AuthenticationProxy proxy =
					(AuthenticationProxy)_facade.retrieveProxy( AuthenticationProxy.NAME );
			
			return proxy.authenticate( username, password );
		}
	}
	
	private WebServer createWebServer( String host, int port, boolean multiThreaded )
	{
		final Logger logger = _info.getLogger();
		
		// Daemon threads do not keep the JVM alive; they are named "Web Server thread 0", "Web
		// Server thread 1" and so on.
		final ThreadFactory threadFactory = new ThreadFactoryBuilder()
				.setNameFormat( "Web Server thread %d" )
				.setDaemon( true )
				.build();
		
		// A cached pool creates threads as load demands; otherwise every request is handled on one
		// thread.
		final Executor executor = multiThreaded ?
				Executors.newCachedThreadPool( threadFactory ) :
				Executors.newSingleThreadScheduledExecutor( threadFactory );
		
		WebServer webServer = new NettyWebServer( executor, new InetSocketAddress( host, port ),
				URI.create( "http://" + host + ":" + port + "/" ) )
				.maxContentLength( Integer.MAX_VALUE )
				.staleConnectionTimeout( Duration.of( 1, ChronoUnit.MINUTES ).toMillis() )
				.logger( logger );
		
		// Exceptions escaping server threads go to the same HANDLE_EXCEPTION notification as the
		// failures in onLoad.
		webServer.uncaughtExceptionHandler( ( thread, exception ) ->
				_facade.sendNotification( "HANDLE_EXCEPTION", exception ) );
		
		// Services are added in this order: session lookup, then authentication, then request
		// logging.
		webServer.add( new SessionService( (UserSessionProxy)_facade.retrieveProxy( UserSessionProxy.NAME ) ) );
		webServer.add( new AuthenticatorService( _authenticators ) );
		webServer.add( new RequestLoggerService( logger ) );
		
		return webServer;
	}
}
