// Stand-in for the host agent's description of a loaded plug-in.
package cattura.agents.configuration.model.vos.plugin;

import java.util.logging.Logger;

public class PluginInfo {

	private final Logger _logger;

	public PluginInfo(String $name) {
		_logger = Logger.getLogger($name);
	}

	public Logger getLogger() {
		return _logger;
	}
}
