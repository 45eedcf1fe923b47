package cattura.web.server.proxies;

import cattura.web.server.interfaces.User;
import cattura.web.server.vos.UserVO;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * Keeps the sessions named by the "session" cookie, each until it has been idle for longer than
 * the expiry.
 */
public class UserSessionProxy extends Proxy
{
	public static final String NAME = UserSessionProxy.class.getName();
	
	private static final String COOKIE = "session";
	
	private final boolean _superuserMode;
	
	private final Duration _expiry;
	
	private final Map<String, Session> _sessions = new ConcurrentHashMap<>();
	
	public UserSessionProxy( boolean superuserMode, Duration expiry )
	{
		super( NAME );
		_superuserMode = superuserMode;
		_expiry = expiry;
	}
	
	/**
	 * The live session that the request's cookie names, marked as used. Without one, superuser
	 * mode starts a session for the superuser and sets its cookie on the response; otherwise null.
	 */
	public Session getSessionForRequest( HttpRequest request, HttpResponse response )
	{
		String id = request.cookieValue( COOKIE );
		Session session = id == null ? null : _sessions.get( id );
		Instant now = Instant.now();
		
		// The check is strict, so with a 3600 s expiry a session last used at t is valid only
		// until just before t + 3600 s.
		if( session != null && session._lastUsed.plus( _expiry ).isAfter( now ) )
		{
			session._lastUsed = now;
			return session;
		}
		
		// An expired session is removed only when its cookie comes back, so sessions that are
		// never revisited stay in the map.
		if( session != null )
		{ _sessions.remove( id ); }
		
		if( !_superuserMode )
		{ return null; }
		
		// A new superuser object is created for each new session, and it is never stored in the
		// UserProxy.
		session = new Session( superuser(), now );
		_sessions.put( session._id, session );
		// Written as a header: a java.net.HttpCookie would go out with "Max-Age=-1", which clients
		// take as already expired.
		response.header( "Set-Cookie", COOKIE + "=" + session._id + "; Path=/; HttpOnly" );
		
		return session;
	}
	
	/**
	 * The superuser gets every role and has no id set.
	 */
	private static User superuser()
	{
		UserVO user = new UserVO();
		user.setUsername( "superuser" );
		
		for( User.Role role : User.Role.values() )
		{ user.addRole( role ); }
		
		return user;
	}
	
	public static final class Session
	{
		/**
		 * This random UUID is the cookie value that identifies the session.
		 */
		private final String _id = UUID.randomUUID().toString();
		
		private final User _user;
		
		/**
		 * volatile because concurrent requests on the same session update it.
		 */
		private volatile Instant _lastUsed;
		
		private Session( User user, Instant lastUsed )
		{
			_user = user;
			_lastUsed = lastUsed;
		}
		
		public User getUser()
		{ return _user; }
	}
}
