// Stand-in for the host agent's command request: the settings sent, and the outcome for the sender to read.
package cattura.agents.configuration.model.vos;

import cattura.utils.settings.Settings;

import java.util.concurrent.CompletableFuture;

public class Request {

	private final Settings _settings;
	private final CompletableFuture<Object> _result = new CompletableFuture<>();

	public Request(Settings $settings) {
		_settings = $settings;
	}

	public Settings getSettings() {
		return _settings;
	}

	public void respond(Object $response) {
		_result.complete($response);
	}

	public void fail(Exception $exception) {
		_result.completeExceptionally($exception);
	}

	public CompletableFuture<Object> result() {
		return _result;
	}
}
