/*
 * Maps a request to an optional user. BasicAuthenticator decodes the Basic credentials and passes
 * the username and password to the subclass's two-argument apply.
 */
package cattura.web.server.interfaces;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Function;

import org.webbitserver.HttpRequest;

public interface Authenticator extends Function<HttpRequest, Optional<User>>
{
	/**
	 * Reads the username and password of an "Authorization: Basic" header; a request without one
	 * gives no user.
	 */
	abstract class BasicAuthenticator implements Authenticator
	{
		private static final String PREFIX = "Basic ";
		
		@Override public Optional<User> apply( HttpRequest httpRequest )
		{
			String header = httpRequest.header( "Authorization" );
			
			// The scheme is compared ignoring case, so "basic " also matches.
			if( header == null || !header.regionMatches( true, 0, PREFIX, 0, PREFIX.length() ) )
			{ return Optional.empty(); }
			
			// Base64.Decoder.decode throws IllegalArgumentException on text that is not Base64,
			// and nothing here catches it.
			String credentials = new String( Base64.getDecoder().decode(
					header.substring( PREFIX.length() ).trim() ), StandardCharsets.UTF_8 );
			// The split is at the first colon, so "alice:se:cret" gives the username alice and the
			// password "se:cret".
			int colon = credentials.indexOf( ':' );
			
			if( colon < 0 )
			{ return Optional.empty(); }
			
			return apply( credentials.substring( 0, colon ), credentials.substring( colon + 1 ) );
		}
		
		public abstract Optional<User> apply( String username, String password );
	}
}
