/*
 * Gives the user stored under the name in the UserProxy of the same facade, but only when its
 * stored password equals the given one. An unknown name or a wrong password both give empty.
 */
package cattura.web.server.proxies;

import cattura.web.server.interfaces.User;
import cattura.web.server.vos.UserVO;

import java.util.Optional;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Checks a username and password against the users that the UserProxy keeps.
 */
public class AuthenticationProxy extends Proxy
{
	public static final String NAME = AuthenticationProxy.class.getName();
	
	public AuthenticationProxy()
	{ super( NAME ); }
	
	public Optional<User> authenticate( String username, String password )
	{
		UserProxy users = (UserProxy)getFacade().retrieveProxy( UserProxy.NAME );
		
		return Optional.ofNullable( users.getUser( username ) )
				.filter( user -> user.getPassword().equals( password ) )
				.map( user -> (User)user );
	}
}
