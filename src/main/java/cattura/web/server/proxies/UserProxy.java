/*
 * Holds users in a concurrent map under ids that it assigns itself. Lookup by name scans every
 * value and returns the first match, or null when there is none.
 */
package cattura.web.server.proxies;

import cattura.web.server.vos.UserVO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Keeps the users in memory, by id.
 */
public class UserProxy extends Proxy
{
	public static final String NAME = UserProxy.class.getName();
	
	private final Map<Integer, UserVO> _users = new ConcurrentHashMap<>();
	
	/**
	 * Ids start at 1 (the first createUser gets 1, as UserCommandsTest checks) and only increase,
	 * so a deleted id is never given out again.
	 */
	private final AtomicInteger _lastId = new AtomicInteger();
	
	public UserProxy()
	{ super( NAME ); }
	
	public UserVO getUser( String username )
	{
		return _users.values().stream()
				.filter( user -> user.getUsername().equals( username ) )
				.findFirst()
				.orElse( null );
	}
	
	public UserVO getUser( int id )
	{ return _users.get( id ); }
	
	public void createUser( UserVO user )
	{
		// Overwrites whatever id the user had. No check for a duplicate username is made here.
		user.setId( _lastId.incrementAndGet() );
		_users.put( user.getId(), user );
	}
	
	/**
	 * Stores under the user's own id, so an id not yet present is added rather than refused.
	 */
	public void updateUser( UserVO user )
	{ _users.put( user.getId(), user ); }
	
	public void deleteUser( UserVO user )
	{ _users.remove( user.getId() ); }
}
