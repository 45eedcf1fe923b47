/*
 * Starts one server for the whole class. Its handler redirects double slashes, serves a ten-byte
 * temporary file at /served, and otherwise echoes the URI, host and port, relative root,
 * parameters and uploaded files separated by spaces, which each assertion matches exactly.
 */
package cattura.web.server;

import static org.junit.Assert.assertEquals;

import cattura.web.server.vos.RequestResponseHelper;

import java.io.File;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestResponseHelperTest {

	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	private static PluginServer _server;
	private static File _file;

	@BeforeClass
	public static void start() throws Exception {
		_file = FOLDER.newFile("served.txt");
		Files.writeString(_file.toPath(), "0123456789");
		File uploads = FOLDER.newFolder("uploads");
		_server = PluginServer.start((request, response, control) -> {
			// Multipart uploads are written under the temporary uploads folder.
			RequestResponseHelper helper = new RequestResponseHelper(request, response).uploadDirectory(uploads);
			if (helper.redirectStripDoubleSlashes()) {
				return;
			}
			if (helper.uri().equals("/served")) {
				helper.serve(_file);
				return;
			}
			response.content(helper.uri() + " " + helper.hostname() + ":" + helper.port() + " " + helper.getRelativeRoot()
					+ " " + helper.parameters() + " " + helper.uploadedFiles()).end();
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		_server.stop();
	}

	@Test
	public void readsTheUriHostRootAndParametersOfAGetAndAPostForm() throws Exception {
		String host = "127.0.0.1:" + _server.port;
		// "/a/b/?x=1&y" gives the URI "/a/b" without its trailing slash, the root "../../" for two
		// segments, and y without a value as an empty string.
		assertEquals("/a/b " + host + " ../../ {x=1, y=} {}", _server.send(_server.request("/a/b/?x=1&y")).body());
		// Only the form body becomes parameters; the query q=0 does not appear. "/form" has an
		// empty relative root, hence the two spaces.
		assertEquals("/form " + host + "  {x=1, y=2} {}", _server.send(_server.request("/form?q=0")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString("x=1&y=2"))).body());
	}

	@Test
	public void aMultipartPostGivesItsFieldsAndWritesItsFilesToTheUploadDirectory() throws Exception {
		// Boundary B separates a plain field and a file. The file name "../a.txt" ends up at
		// uploads/upload/a.txt, in a folder named after the field, and the map shows its canonical
		// path.
		String body = "--B\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nvalue\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"../a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nline one\r\nline two\n\r\n--B--\r\n";
		File upload = new File(FOLDER.getRoot(), "uploads/upload/a.txt");

		assertEquals("/up " + "127.0.0.1:" + _server.port + "  {field=value} {upload=" + upload.getCanonicalPath() + "}",
				_server.send(_server.request("/up").header("Content-Type", "multipart/form-data; boundary=B")
						.POST(BodyPublishers.ofString(body))).body());
		// The stored content is everything between the part headers and the CRLF before the next
		// boundary, so the inner CRLF and the LF are kept.
		assertEquals("line one\r\nline two\n", Files.readString(upload.toPath()));
	}

	@Test
	public void servesAWholeFileOrOneByteRange() throws Exception {
		HttpResponse<String> whole = _server.send(_server.request("/served"));
		assertEquals(200, whole.statusCode());
		assertEquals("0123456789", whole.body());

		// Byte ranges are inclusive: 2-4 gives the three bytes "234", status 206, and the total
		// length 10 after the slash.
		HttpResponse<String> range = _server.send(_server.request("/served").header("Range", "bytes=2-4"));
		assertEquals(206, range.statusCode());
		assertEquals("bytes 2-4/10", range.headers().firstValue("Content-Range").get());
		assertEquals("234", range.body());

		// An open range runs to the last byte, index 9.
		HttpResponse<String> open = _server.send(_server.request("/served").header("Range", "bytes=7-"));
		assertEquals("bytes 7-9/10", open.headers().firstValue("Content-Range").get());
		assertEquals("789", open.body());
	}

	@Test
	public void redirectsAUriWithDoubleSlashes() throws Exception {
		HttpResponse<String> response = _server.send(_server.request("/a//b?q=1"));
		assertEquals(302, response.statusCode());
		assertEquals("/a/b?q=1", response.headers().firstValue("Location").get());
		// "///other.host/x" collapses to a single leading slash; "//other.host/x" would be read by
		// a client as a different host.
		assertEquals("/other.host/x", _server.send(_server.request("///other.host/x")).headers().firstValue("Location").get());
	}
}
