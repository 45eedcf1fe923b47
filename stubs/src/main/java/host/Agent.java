// A plain stand-in for the host agent that loads plug-ins; the real host program is not rebuilt here.
// It fills a plug-in's @Inject fields, calls its @On.Load methods, delivers events and carries the
// PureMVC facade's EMIT_EVENT and HANDLE_EXCEPTION notifications.
package host;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.settings.Settings;

import com.cattura.share.processor.Processor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class Agent {

	private static final Logger LOGGER = Logger.getLogger(Agent.class.getName());

	private final Settings _settings;
	private final Facade _facade = Facade.getInstance(Agent.class.getName() + "-" + UUID.randomUUID());
	private final Processor _processor = new Processor();

	public Agent(Settings $settings) {
		_settings = $settings;
		_facade.registerCommand("EMIT_EVENT", new SimpleCommand() {
			@Override
			public void execute(INotification $notification) {
				_processor.emit($notification.getBody());
			}
		});
		_facade.registerCommand("HANDLE_EXCEPTION", new SimpleCommand() {
			@Override
			public void execute(INotification $notification) {
				LOGGER.log(Level.SEVERE, "Exception reported", (Throwable)$notification.getBody());
			}
		});
	}

	public void load(Object $plugin) {
		try {
			for (Field field : $plugin.getClass().getDeclaredFields()) {
				Object value = field.isAnnotationPresent(Plugin.Inject.Info.class) ? new PluginInfo($plugin.getClass().getName())
						: field.isAnnotationPresent(Plugin.Inject.Facade.class) ? _facade
						: field.isAnnotationPresent(Plugin.Inject.SystemSettings.class) ? _settings : null;
				if (value != null) {
					field.setAccessible(true);
					field.set($plugin, value);
				}
			}
			_processor.register($plugin);
			for (Method method : $plugin.getClass().getMethods()) {
				if (method.isAnnotationPresent(Plugin.On.Load.class)) {
					method.invoke($plugin);
				}
			}
		} catch (ReflectiveOperationException $exception) {
			Throwable cause = $exception instanceof InvocationTargetException ? $exception.getCause() : $exception;
			LOGGER.log(Level.SEVERE, "Plug-in " + $plugin.getClass().getName() + " failed to load: " + cause.getMessage(), cause);
		}
	}

	public void subscribe(Object $listener) {
		_processor.register($listener);
	}

	public void pluginsFound() {
		_processor.emit(new ConfiguratorPluginsFoundEvent());
	}

	public Request send(String $notification, Settings $settings) {
		Request request = new Request($settings);
		_facade.sendNotification($notification, request);
		return request;
	}
}
