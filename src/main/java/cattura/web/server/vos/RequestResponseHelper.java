/*
 * Wraps one webbit request and response. On construction it derives the path without query string,
 * a relative prefix back to the root, and the host name and port from the Host header. Parameters
 * are parsed lazily on first use, with the multipart parser chosen by Content-Type, so
 * uploadDirectory must be set before the first call to parameters() or uploadedFiles(). serve
 * writes a file, or the byte range asked for, from a read-only memory map.
 */
package cattura.web.server.vos;

import cattura.utils.exception.ExceptionUtils;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.netty.NettyHttpResponse;

public class RequestResponseHelper {

	private static final CharMatcher SLASH_MATCHER = CharMatcher.is('/');
	private final HttpResponse _response;
	private final HttpRequest _request;
	private RequestParameters _parameters;
	private File _uploadDirectory;
	private String _uri;
	private String _hostname;
	private int _port;
	private final String _relativeRoot;

	public RequestResponseHelper(HttpRequest $request, HttpResponse $response) {
		_request = $request;
		_response = $response;
		_uri = $request.uri();
		if (_uri.contains("?")) {
			_uri = _uri.substring(0, _uri.indexOf("?"));
		}
		// Counted before the trailing slash is dropped: "/a/b/" has three slashes and gives
		// "../../", "/a/b" gives "../", and "/" gives an empty prefix.
		_relativeRoot = Strings.repeat("../",Math.max(0,SLASH_MATCHER.countIn(_uri) - 1));
		if (_uri.endsWith("/")) {
			_uri = _uri.substring(0,_uri.length() - 1);
		}
		_hostname = $request.header("Host");
		_port = 80;
		// E.g. "host:8080" becomes host and 8080; the split takes only the last colon before
		// trailing digits, so "[::1]:8080" keeps "[::1]". Without a port, 80 is assumed.
		if (_hostname != null && _hostname.matches(".*:\\d{1,5}")) {
			String [] bits = _hostname.split(":(?=\\d+$)");
			_hostname = bits[0];
			_port = Integer.parseInt(bits[1]);
		}
	}

	public HttpResponse response() {
		return _response;
	}

	public HttpRequest request() {
		return _request;
	}

	public String uri() {
		return _uri;
	}

	public String hostname() {
		return _hostname;
	}

	public int port() {
		return _port;
	}

	public boolean redirectStripDoubleSlashes() {
		if (_uri.contains("//")) {
			// The check uses the path alone, but the Location is the full request URI, query
			// included, with each run of slashes collapsed; a true result means the response has
			// already ended.
			_response.status(302).header("Location",_request.uri().replaceAll("/{2,}", "/")).end();
			return true;
		}
		return false;
	}

	public String getRelativeRoot() {
		return _relativeRoot;
	}

	public RequestParameters parameters() {
		if (_parameters == null) {
			if (isMultipart()) {
				_parameters = new MultipartRequestParameters(_request,_uploadDirectory);
			} else {
				_parameters = new RequestParameters(_request);
			}
		}
		return _parameters;
	}

	public RequestResponseHelper uploadDirectory(File $directory) {
		_uploadDirectory = $directory;
		return this;
	}

	public Map<String,File> uploadedFiles() {
		Parameters parameters = parameters();
		if (parameters instanceof MultipartRequestParameters) {
			return ((MultipartRequestParameters)parameters).files();
		}
		return Collections.emptyMap();
	}

	public void serve(File $file) {
		long start = 0;
		final long fileLength = $file.length();
		long length = fileLength;
		if (_request.hasHeader("Range")) {
			_response.status(206);
			// Read as key=value pairs, so "bytes=0-99" yields "0-99", which splits into a start of
			// 0 and an end of 99.
			String [] range = new Parameters(_request.header("Range")).getString("bytes","0-").split("-");
			start = ExceptionUtils.asEither(() -> Long.parseLong(range[0])).or(-1L);
			// The range end is inclusive, while length is used as an exclusive end
			length = Math.min(ExceptionUtils.asEither(() -> Long.parseLong(range[1]) + 1).or(fileLength), fileLength);
			// E.g. "bytes=0-99" on a 1000-byte file gives start 0 and length 100, so Content-Range
			// is "bytes 0-99/1000" and Content-Length 100; a start past the end, or below zero as
			// with the -1 fallback, gets 416.
			if (start < 0 || start >= length) {
				_response.status(416).header("Content-Range","bytes */" + fileLength).end();
				return;
			}
			_response.header("Content-Range","bytes " + start + "-" + (length - 1) + "/" + fileLength);
		}
		_response.header("Content-Length",length - start);

		FileInputStream in = null;
		try {
			in = new FileInputStream($file);
			// The mapping stays valid after the stream is closed in finally, as NIO mappings do
			// not depend on their channel.
			ByteBuffer buf = in.getChannel().map(FileChannel.MapMode.READ_ONLY,start,length - start);
			if (_response instanceof NettyHttpResponse) {
				directWriteUsingChannelBuffer(buf);
			} else {
				_response.content(buf).end();
			}
		} catch (IOException $ex) {
			throw new RuntimeException($ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException $ex) {
					throw new RuntimeException($ex);
				}
			}
		}
	}

	private boolean isMultipart() {
		return _request.hasHeader("Content-Type") && _request.header("Content-Type").startsWith("multipart/form-data");
	}

	private void directWriteUsingChannelBuffer(ByteBuffer $buf) {
		if (!(_response instanceof NettyHttpResponse)) {
			return;
		}
		Method write;
		try {
			// getDeclaredMethod looks only at the response's own class; if the lookup fails, the
			// error is logged and nothing is written.
			write = _response.getClass().getDeclaredMethod("write", ChannelBuffer.class);
			write.setAccessible(true);
		} catch (NoSuchMethodException ex) {
			Logger.getLogger(RequestResponseHelper.class.getName()).log(Level.SEVERE, null, ex);
			return;
		} catch (SecurityException ex) {
			Logger.getLogger(RequestResponseHelper.class.getName()).log(Level.SEVERE, null, ex);
			return;
		}
		try {
			ChannelBuffer out = ChannelBuffers.wrappedBuffer($buf);
			write.invoke(_response,out);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(RequestResponseHelper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InvocationTargetException ex) {
			Logger.getLogger(RequestResponseHelper.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			write.setAccessible(false);
		}
	}

}
