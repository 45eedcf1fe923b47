/*
 * Checks both TemplateEngine kinds: the Groovy template fills in ${} and <%= %> from the map, and
 * the script engine returns what the script prints to out.
 */
package cattura.web.server.vos;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import javax.script.ScriptEngineManager;

import org.junit.Test;

public class TemplateEngineTest {

	@Test
	public void groovyTemplateFillsInItsEnvironment() {
		assertEquals("Hello Bob, 3", new TemplateEngine.GroovyTemplateEngine()
				.render("Hello ${name}, <%= 1 + 2 %>", Map.of("name", "Bob")));
	}

	@Test
	public void scriptEngineRendersWhatTheScriptPrintsToOut() {
		TemplateEngine engine = new TemplateEngine.TemplateScriptEngine(new ScriptEngineManager().getEngineByName("groovy"));
		assertEquals("x=2", engine.render("out.print('x=' + x)", Map.of("x", 2)));
	}
}
