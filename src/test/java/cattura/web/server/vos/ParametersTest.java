/*
 * Checks how Parameters reads "key=value" or "key:value" strings: typed reads with and without
 * defaults, booleans, enums, JSON values and the conversion to Settings.
 */
package cattura.web.server.vos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cattura.web.server.interfaces.User.Role;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;

public class ParametersTest {

	/**
	 * "b:2" shows the colon separator; "noSeparator" has neither separator and so gives no key.
	 */
	private final Parameters _parameters = new Parameters("a=1", "b:2", "flag=0", "empty=", "word=abc",
			"role=ADMIN", "json={\"k\":[\"v\"]}", "noSeparator");

	@Test
	public void typedReadsFallBackToTheirDefaultAndThrowWithoutOne() {
		assertEquals(1, _parameters.getInteger("a"));
		assertEquals(2L, _parameters.getLong("b", 0));
		// Text that is not a number gives the default when one is given; without a default it
		// throws NumberFormatException, while a missing key throws IllegalArgumentException.
		assertEquals(5, _parameters.getInteger("word", 5));
		assertEquals(3, _parameters.getInteger("missing", 3));
		assertThrows(IllegalArgumentException.class, () -> _parameters.getInteger("missing"));
		assertThrows(NumberFormatException.class, () -> _parameters.getInteger("word"));
		assertFalse(_parameters.has("noSeparator"));
		assertEquals(Role.ADMIN, _parameters.getEnum("role", Role.class, Role.USER));
		// A name that matches no constant gives the default.
		assertEquals(Role.USER, _parameters.getEnum("word", Role.class, Role.USER));
		assertThrows(UnsupportedOperationException.class, () -> _parameters.put("a", "2"));
	}

	@Test
	public void booleansAreFalseOnlyForTheirSynonymsOrWhenMissing() {
		// "0" and the empty value read as false, other text such as "abc" as true, and a missing
		// key as false unless a default is given.
		assertFalse(_parameters.getBoolean("flag"));
		assertFalse(_parameters.getBoolean("empty"));
		assertTrue(_parameters.getBoolean("word"));
		assertFalse(_parameters.getBoolean("missing"));
		assertTrue(_parameters.getBoolean("missing", true));
	}

	@Test
	public void jsonValuesAndSettings() {
		assertEquals(Map.of("k", List.of("v")), _parameters.getJSON("json"));
		assertTrue(_parameters.isJSON("json"));
		// Text that is not JSON gives null rather than throwing.
		assertNull(_parameters.getJSON("word"));
		assertFalse(_parameters.isJSON("word"));
		assertEquals(Optional.of(1), _parameters.toSettings().getInteger("a"));
		assertEquals(Optional.of("abc"), _parameters.toSettings().getString("word"));
	}
}
