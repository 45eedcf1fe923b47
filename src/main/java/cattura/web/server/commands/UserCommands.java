/*
 * Commands that create, update and delete users from a Request whose settings carry posted form
 * fields, keyed by the names in Post. Save serves both CREATE_USER and UPDATE_USER: it checks for
 * a username, normalises the roles value and then branches on the notification name. Delete looks
 * the user up by id. Both commands work through the facade's UserProxy and answer through
 * request.respond or request.fail.
 */
package cattura.web.server.commands;

import cattura.agents.configuration.model.vos.Request;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;
import cattura.web.server.interfaces.User;
import cattura.web.server.proxies.UserProxy;
import cattura.web.server.vos.UserVO;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public final class UserCommands
{
	public static final class Save extends SimpleCommand
	{
		public static final String NAME = Save.class.getSimpleName();
		
		/**
		 * For example, "admin, , viewer" becomes ["admin", "viewer"].
		 */
		private static final Splitter ROLE_SPLITTER = Splitter.on( ',' ).trimResults()
						.omitEmptyStrings();
		
		@Override public void execute( INotification notification )
		{
			Request request = (Request)notification.getBody();
			Settings post = request.getSettings();
			
			if( !post.keys().contains( UserCommands.Post.NAME ) )
			{
				request.fail( new Exception( "no username provided" ) );
				return;
			}
			
			String name = post.getString( UserCommands.Post.NAME ).get();
			// A missing password becomes empty, which updateUser treats as keeping the current
			// password.
			String password = post.getString( UserCommands.Post.PASSWORD ).orElse( "" );
			Object roles = post.get( UserCommands.Post.ROLES ).orElse( null );
			String emailAddress = post.getString( UserCommands.Post.EMAIL_ADDRESS )
					.orElse( null );
			
			// Null gives no roles and an Iterable is copied, while a string is parsed as JSON or
			// split on commas; any other type fails the request.
			Iterable<String> roleList;
			
			if( roles == null )
			{ roleList = Collections.emptyList(); }
			else if( roles instanceof Iterable )
			{ roleList = ImmutableList.copyOf( (Iterable<String>)roles ); }
			else if( roles instanceof String )
			{
				String rolesString = roles.toString();
				
				// roles arrive either as a JSON array or as a comma-separated list
				roleList = rolesString.startsWith( "[" ) ?
						UserCommands.JSON.parse( rolesString, List.class )
								.getOrRethrow() : ROLE_SPLITTER.splitToList( rolesString );
			}
			else
			{
				request.fail( new IllegalArgumentException( "invalid roles argument" ) );
				return;
			}
			
			// Names are compared case-insensitively. The update branch is taken only when an
			// integer id is posted.
			if( notification.getName().equalsIgnoreCase( "CREATE_USER" ) )
			{
				User user = createUser( name, password, roleList, emailAddress );
				
				if( user != null )
				{ request.respond( user ); }
				else
				{
					request.fail( new Exception( "User was not created successfully" ) );
				}
			}
			else if( notification.getName().equalsIgnoreCase( "UPDATE_USER" )
					&& post.getInteger( UserCommands.Post.ID ).isPresent() )
			{
				post.getInteger( UserCommands.Post.ID ).ifPresent( id ->
				{
					User user = updateUser( id, name, password, roleList, emailAddress );
					
					if( user != null )
					{ request.respond( user ); }
					else
					{
						request.fail( new Exception( "User was not updated successfully" ) );
					}
				} );
			}
		}
		
		/**
		 * An existing name makes this throw IllegalArgumentException out of execute, instead of
		 * calling request.fail. Role names that User.Role.get does not recognise are skipped
		 * silently.
		 */
		private User createUser( String name, String password, Iterable<String> roles,
				String emailAddress )
		{
			UserProxy users = (UserProxy)getFacade().retrieveProxy( UserProxy.NAME );
			
			if( users.getUser( name ) != null )
			{
				throw new IllegalArgumentException( "User with specified name already exists." );
			}
			
			UserVO user = new UserVO();
			user.setPassword( password );
			user.setUsername( name );
			
			for( String role : roles )
			{
				Optional<User.Role> op = User.Role.get( role );
				
				if( op.isPresent() )
				{ user.addRole( op.get() ); }
			}
			
			user.setEmailAddress( emailAddress );
			users.createUser( user );
			
			return user;
		}
		
		/**
		 * Returns null when the id is unknown or another user has the name; the caller turns that
		 * into a failed request.
		 */
		private User updateUser( int id, String name, String password,
				Iterable<String> roles, String emailAddress )
		{
			UserProxy users = (UserProxy)getFacade().retrieveProxy( UserProxy.NAME );
			
			UserVO user = users.getUser( id );
			UserVO named = users.getUser( name );
			
			// For example, renaming user 3 to a name held by user 5 returns null. Keeping user 3's
			// own name passes, because the ids match.
			if( user == null || named != null && named.getId() != id )
			{ return null; }
			
			// an empty password keeps the current one
			if( password.length() != 0 )
			{ user.setPassword( password ); }
			
			user.setUsername( name );
			
			// iterate over a copy so roles can be removed while looping
			for( User.Role role : ImmutableList.copyOf( user.getRoles() ) )
			{ user.removeRole( role ); }
			
			for( String role : roles )
			{
				Optional<User.Role> op = User.Role.get( role );
				
				if( op.isPresent() )
				{ user.addRole( op.get() ); }
			}
			
			user.setEmailAddress( emailAddress );
			users.updateUser( user );
			
			return user;
		}
	}
	
	public static final class Delete extends SimpleCommand
	{
		public static final String NAME = Delete.class.getSimpleName();
		
		@Override public void execute( INotification notification )
		{
			Request request = (Request)notification.getBody();
			
			Settings post = request.getSettings();
			
			// With no settings the command returns without responding or failing.
			if( post == null )
			{ return; }
			
			if( !post.keys().contains( UserCommands.Post.ID ) )
			{
				request.fail( new Exception( "no user ID" ) );
				return;
			}
			
			int id = post.getInteger( UserCommands.Post.ID ).get();
			
			UserProxy users = (UserProxy)getFacade().retrieveProxy( UserProxy.NAME );
			
			UserVO user = users.getUser( id );
			
			if( user == null )
			{
				request.fail( new Exception( "not a valid user" ) );
				return;
			}
			
			users.deleteUser( user );
			request.respond( user );
		}
	}
	
	/**
	 * Field names expected in the posted settings.
	 */
	private static final class Post
	{
		public static final String ID            = "id";
		public static final String NAME          = "username";
		public static final String PASSWORD      = "password";
		public static final String ROLES         = "roles";
		public static final String EMAIL_ADDRESS = "emailAddress";
		public static final String SMS_NUMBER    = "smsNumber";
		public static final String PROVIDER      = "provider";
	}
	
	/**
	 * Shared static parser; the code calls it as UserCommands.JSON because the field has the same
	 * name as the imported JSON class.
	 */
	private static final JSON JSON = new JSON.Default();
}
