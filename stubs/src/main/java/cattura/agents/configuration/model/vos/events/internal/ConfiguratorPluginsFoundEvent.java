// Stand-in for the host agent's event, emitted once every plug-in is loaded.
package cattura.agents.configuration.model.vos.events.internal;

public class ConfiguratorPluginsFoundEvent {
}
