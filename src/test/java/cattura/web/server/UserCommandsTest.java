/*
 * Drives the CREATE_USER, UPDATE_USER and DELETE_USER commands through the agent with no handler
 * and no pluginsFound call, so no server is started. It reads each outcome from the Request's
 * future: a value, or the message of the exception it failed with.
 */
package cattura.web.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import cattura.agents.configuration.model.vos.Request;
import cattura.utils.settings.Settings;
import cattura.web.server.interfaces.User.Role;
import cattura.web.server.vos.Parameters;
import cattura.web.server.vos.UserVO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.Test;

public class UserCommandsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh agent and user store,
	 * and ids start again at 1.
	 */
	private final PluginServer _plugin = new PluginServer(PluginServer.freePort(), null);

	public UserCommandsTest() throws Exception {}

	private Request send(String $notification, String... $settings) {
		return _plugin.agent.send($notification, new Parameters($settings).toSettings());
	}

	private static UserVO user(Request $request) {
		return (UserVO)$request.result().join();
	}

	private static String failure(Request $request) {
		// join wraps the exception the request failed with in a CompletionException; the message
		// compared is the cause's.
		return assertThrows(CompletionException.class, () -> $request.result().join()).getCause().getMessage();
	}

	@Test
	public void createTakesRolesAsACommaListAJsonArrayOrACollectionAndDropsUnknownOnes() {
		// A comma list with spaces is matched ignoring case and keeps its order, giving [ADMIN,
		// USER]. The first user gets id 1.
		UserVO alice = user(send("CREATE_USER", "username=alice", "password=secret", "roles=admin, user",
				"emailAddress=alice@example.com"));
		assertEquals(1, alice.getId());
		assertEquals(List.of(Role.ADMIN, Role.USER), List.copyOf(alice.getRoles()));
		assertEquals("alice@example.com", alice.getEmailAddress());

		// A JSON array works as well, and the unknown name "pilot" is dropped.
		assertEquals(List.of(Role.USER), List.copyOf(user(send("CREATE_USER", "username=bob", "roles=[\"USER\",\"pilot\"]")).getRoles()));
		// Built from a map so that roles is a real List rather than text.
		Request carol = _plugin.agent.send("CREATE_USER", new Settings.Default(Map.of("username", "carol", "roles", List.of("ADMIN"))));
		assertEquals(List.of(Role.ADMIN), List.copyOf(user(carol).getRoles()));
	}

	@Test
	public void createRejectsATakenNameAMissingNameAndRolesOfAnotherType() {
		send("CREATE_USER", "username=alice");
		// A taken name throws from send itself, unlike a missing name, which fails the request's
		// result.
		assertThrows(IllegalArgumentException.class, () -> send("CREATE_USER", "username=alice"));
		assertEquals("no username provided", failure(send("CREATE_USER", "password=secret")));
		// An Integer for roles fits none of the accepted forms.
		Request numberRoles = _plugin.agent.send("CREATE_USER", new Settings.Default(Map.of("username", "bob", "roles", 7)));
		assertEquals("invalid roles argument", failure(numberRoles));
	}

	@Test
	public void updateKeepsAnEmptyPasswordReplacesTheRestAndRefusesAnotherUsersName() {
		send("CREATE_USER", "username=alice", "password=secret", "roles=ADMIN", "emailAddress=alice@example.com");
		// An empty password keeps the stored one. emailAddress is not given and becomes null, so
		// the update replaces fields rather than merging them.
		UserVO updated = user(send("UPDATE_USER", "id=1", "username=alicia", "password=", "roles=USER"));

		assertEquals("alicia", updated.getUsername());
		assertEquals("secret", updated.getPassword());
		assertEquals(List.of(Role.USER), List.copyOf(updated.getRoles()));
		assertNull(updated.getEmailAddress());
		assertEquals("User was not updated successfully", failure(send("UPDATE_USER", "id=9", "username=x")));
		send("CREATE_USER", "username=bob");
		// Renaming bob (id 2) to alicia, which id 1 holds, fails with the same message as an
		// unknown id.
		assertEquals("User was not updated successfully", failure(send("UPDATE_USER", "id=2", "username=alicia")));
	}

	@Test
	public void deleteRespondsWithTheUserAndFailsForAMissingOrUnknownId() {
		send("CREATE_USER", "username=alice");
		assertEquals("alice", user(send("DELETE_USER", "id=1")).getUsername());
		// After the first delete, id 1 no longer names a user.
		assertEquals("not a valid user", failure(send("DELETE_USER", "id=1")));
		assertEquals("no user ID", failure(send("DELETE_USER")));
	}
}
