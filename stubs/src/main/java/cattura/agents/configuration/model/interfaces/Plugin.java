// Stand-in for the host agent's plug-in interface and its annotations; the host agent is not to be had here.
package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Plugin {

	/** Marks the fields that the host fills before it calls the {@link On.Load} methods. */
	interface Inject {
		/** The plug-in's PluginInfo. */
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Info {}

		/** The PureMVC Facade. */
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Facade {}

		/** The system Settings. */
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface SystemSettings {}
	}

	interface On {
		/** Called once the injected fields are filled. */
		@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface Load {}
	}
}
