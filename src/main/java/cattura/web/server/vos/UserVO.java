/*
 * Mutable user record that UserProxy stores and AuthenticationProxy checks, with a password and
 * email address beyond the User interface.
 */
package cattura.web.server.vos;

import cattura.web.server.interfaces.User;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class UserVO implements User {

	/**
	 * Stays 0 until UserProxy.createUser assigns one.
	 */
	private int _id;
	private String _username;
	private String _password;
	private String _emailAddress;
	/**
	 * Keeps roles in the order they were added and drops duplicates; for example, adding ADMIN
	 * then USER reads back as [ADMIN, USER].
	 */
	private final Set<Role> _roles = new LinkedHashSet<Role>();

	public int getId() {
		return _id;
	}

	public void setId(int $id) {
		_id = $id;
	}

	@Override
	public String getUsername() {
		return _username;
	}

	public void setUsername(String $username) {
		_username = $username;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String $password) {
		_password = $password;
	}

	public String getEmailAddress() {
		return _emailAddress;
	}

	public void setEmailAddress(String $emailAddress) {
		_emailAddress = $emailAddress;
	}

	@Override
	public Set<Role> getRoles() {
		// Read-only view: changes go through addRole and removeRole, and the view shows them.
		return Collections.unmodifiableSet(_roles);
	}

	public void addRole(Role $role) {
		_roles.add($role);
	}

	public void removeRole(Role $role) {
		_roles.remove($role);
	}
}
