// The start: runs the plug-in in the host stand-in (host.Agent), adds one handler that uses the
// cattura.web.server.vos helpers, and sends the user commands typed on standard input.
package example;

import cattura.web.server.WebServerPlugin;
import cattura.web.server.interfaces.User;
import cattura.web.server.vos.Parameters;
import cattura.web.server.vos.RequestResponseHelper;
import cattura.web.server.vos.TemplateEngine;
import cattura.web.server.vos.events.WebServerEvent;
import cattura.web.server.vos.events.WebServerStartedEvent;

import com.cattura.share.processor.Processor;
import com.google.gson.Gson;

import host.Agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class Example {

	/**
	 * Groovy template text; the spread operator in ${files.values()*.name} collects the name
	 * property of each uploaded file, so the line lists file names rather than the map.
	 */
	private static final String TEMPLATE = "user: ${user}\nuri: ${uri}\nparameters: ${parameters}\n"
			+ "files: ${files.values()*.name}\n";

	private final TemplateEngine _templates = new TemplateEngine.GroovyTemplateEngine();

	public static void main(String[] $args) throws Exception {
		// Command-line arguments become settings the same way typed commands do, for example
		// "port=8080". Subscribing before pluginsFound lets onStarted and onWebServer receive the
		// server events.
		Agent agent = new Agent(new Parameters($args).toSettings());
		agent.subscribe(new Example());
		agent.load(new WebServerPlugin());
		agent.pluginsFound();

		Gson gson = new Gson();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			// Trimming first means a blank line splits into [""], which the check below skips. For
			// example, "CREATE_USER username=alice roles=ADMIN" sends CREATE_USER with the two
			// settings that follow it.
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			try {
				CompletableFuture<Object> result = agent.send(words[0],
						new Parameters(Arrays.copyOfRange(words, 1, words.length)).toSettings()).result();
				// The result is not awaited, so a command that has not answered yet prints "no
				// response". A failed result makes join throw CompletionException, which is caught
				// below.
				System.out.println(result.isDone() ? gson.toJson(result.join()) : "no response");
			} catch (CompletionException $exception) {
				System.out.println("failed: " + $exception.getCause().getMessage());
			} catch (RuntimeException $exception) {
				System.out.println("error: " + $exception.getMessage());
			}
		}
		// After standard input ends, the thread waits on itself forever, so the process keeps
		// serving.
		Thread.currentThread().join();
	}

	@Processor.Subscribe(type = WebServerStartedEvent.class)
	public void onStarted(WebServerStartedEvent $event) {
		System.out.println("Serving on " + $event.getWebServer().getUri());
	}

	@Processor.Subscribe(type = WebServerEvent.class)
	public void onWebServer(WebServerEvent $event) {
		$event.getWebServer().add((request, response, control) -> {
			RequestResponseHelper helper = new RequestResponseHelper(request, response);
			// This is true when a redirect has already been answered, for example "/a//b?q=1"
			// becomes "/a/b?q=1", so nothing more may be written.
			if (helper.redirectStripDoubleSlashes()) {
				return;
			}
			// Set by the plug-in from its authenticators or session; when no user was found it is
			// null, shown as "anonymous".
			User user = (User)request.data("user");
			response.content(_templates.render(TEMPLATE, Map.of(
					"user", user != null ? user.getUsername() : "anonymous",
					"uri", helper.uri(),
					"parameters", helper.parameters(),
					"files", helper.uploadedFiles()))).end();
		});
	}
}
