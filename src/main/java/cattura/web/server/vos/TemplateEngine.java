/*
 * Renders template text against a map of variables, either by running it as a script on a
 * javax.script engine or as a Groovy SimpleTemplateEngine template; each one-argument render
 * passes an empty map.
 */
package cattura.web.server.vos;

import com.google.common.collect.Maps;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public interface TemplateEngine {

	public String render(final String $text);

	public String render(final String $text, final Map<String, Object> $environment);

	public static class TemplateScriptEngine implements TemplateEngine {

		private final ScriptEngine _engine;

		public TemplateScriptEngine(final ScriptEngine $engine) {
			_engine = $engine;
		}

		@Override
		public String render(final String $text) {
			return render($text, Collections.<String, Object>emptyMap());
		}

		@Override
		public String render(final String $text, final Map<String, Object> $environment) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final Bindings bindings = new SimpleBindings();
			bindings.putAll($environment);
			// Put after the environment, so it overrides any caller variable named out; the result
			// is whatever the script printed to it, not the script's return value.
			bindings.put("out", new PrintStream(out));
			try {
				_engine.eval($text,bindings);
			} catch (ScriptException $exception) {
				throw new RuntimeException($exception);
			}
			return out.toString();
		}
	}

	public static class GroovyTemplateEngine implements TemplateEngine {

		private SimpleTemplateEngine _engine = new SimpleTemplateEngine();

		@Override
		public String render(final String $code) {
			return render($code, Collections.<String, Object>emptyMap());
		}

		@Override
		public String render(final String $code, final Map<String, Object> $environment) {
			try {
				final Template template = _engine.createTemplate($code);
				final StringWriter out = new StringWriter();
				// The template is compiled on every call and bound to a fresh mutable copy of the
				// environment rather than the caller's map; any failure is wrapped in
				// RuntimeException.
				template.make(Maps.newLinkedHashMap($environment)).writeTo(out);
				return out.toString();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

}
