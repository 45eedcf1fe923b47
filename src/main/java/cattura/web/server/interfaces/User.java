package cattura.web.server.interfaces;

import java.util.Collection;
import java.util.Optional;

public interface User
{
	String getUsername();
	
	Collection<Role> getRoles();
	
	enum Role
	{
		ADMIN,
		USER;
		
		/**
		 * Matches the name ignoring case; an unknown name gives empty.
		 */
		public static Optional<Role> get( String name )
		{
			// A null name matches no role, because equalsIgnoreCase(null) is false.
			for( Role role : values() )
			{
				if( role.name().equalsIgnoreCase( name ) )
				{ return Optional.of( role ); }
			}
			
			return Optional.empty();
		}
	}
}
