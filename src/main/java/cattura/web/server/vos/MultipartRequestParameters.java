/*
 * Parses a multipart/form-data body line by line, storing text fields through the inherited set
 * and streaming file parts to files under an upload directory. The first line is taken as the
 * boundary. Each later line ends a part, ends a header block, adds a header or appends data, as
 * the parser moves between the HEADER and DATA modes. Upload paths are checked against the upload
 * directory by canonical path before any directory is made or file opened.
 */
package cattura.web.server.vos;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.webbitserver.HttpRequest;

public class MultipartRequestParameters extends RequestParameters {

	private enum PARSE_MODE {
		HEADER,
		DATA
	};
	private static final Logger LOGGER = Logger.getLogger(MultipartRequestParameters.class.getName());
	/**
	 * Uploaded files by form field name, kept in the order their parts end; files() hands out an
	 * immutable copy.
	 */
	private final Map<String, File> _files = new LinkedHashMap<String,File>();

	MultipartRequestParameters(HttpRequest $request) {
		this($request,getDefaultUploadDirectory());
	}

	MultipartRequestParameters(HttpRequest $request, File $uploadTo) {
		// A null directory falls back to the JVM temp directory, which happens when the helper had
		// no upload directory set.
		parseBody($request,$uploadTo != null ? $uploadTo : getDefaultUploadDirectory());
	}

	private void parseBody(HttpRequest $request, File $uploadTo) {
		PARSE_MODE mode = PARSE_MODE.HEADER;

		try {
			InputStream in = new ByteArrayInputStream($request.bodyAsBytes());

			String boundary = new String(readUntilByte(in, '\n')).trim();

			Map<String,String> headers = new LinkedHashMap<String,String>();
			OutputStream out = null;
			String tempFileName = null;
			String key = null;
			byte[] lineBreak = new byte[0];
			while (true) {
				byte[] bytes = readUntilByte(in, '\n');
				String line = bytes != null ? new String(bytes).trim() : null;
				// Lines are compared after trimming, so a boundary ending in "\r\n" or "\n" still
				// matches; a null line means the body ran out, and it closes the last part.
				if (line == null || line.equals(boundary) || line.equals(boundary + "--")) {
					mode = PARSE_MODE.HEADER;
					headers.clear();
					//	Write the data to the correct destination
					if (key != null) {
						// Text parts become trimmed strings; file parts were already written as
						// they were read, so only their path is recorded here.
						if (tempFileName == null) {
							super.set(key,out.toString().trim());
						} else {
							_files.put(key, new File(tempFileName));
						}
					}
					if (out != null) {
						out.flush();
						out.close();
					}
					if (line == null) {
						break;
					}
					continue;
				}
				// A blank line in HEADER mode ends the part's headers, and the held line break is
				// reset so none carries over from the previous part.
				if (line.trim().isEmpty() && mode == PARSE_MODE.HEADER) {
					mode = PARSE_MODE.DATA;
					lineBreak = new byte[0];
					key = headers.get("name");
					// A non-empty filename marks a file part; the field name becomes a
					// subdirectory of the upload directory, which may be the directory itself but
					// nothing outside it.
					if (headers.containsKey("filename") && !headers.get("filename").isEmpty()) {
						File tempFileDirectory = new File($uploadTo.getAbsolutePath() + File.separator + key);
						if (!isWithin($uploadTo, tempFileDirectory, true)) {
							throw new IOException("Upload field name resolves outside of the upload directory: " + key);
						}
						if (!tempFileDirectory.exists()) {
							tempFileDirectory.mkdirs(); // Will just create the directory if it doesn't already exist
						}
						// Only the base name of the client's file name is used, so it cannot point outside the directory
						tempFileName = tempFileDirectory.getAbsolutePath() + File.separator + new File(headers.get("filename")).getName();
						if (!isWithin($uploadTo, new File(tempFileName), false)) {
							throw new IOException("Upload file name resolves outside of the upload directory: " + headers.get("filename"));
						}
						out = new FileOutputStream(tempFileName);
					} else {
						tempFileName = null;
						out = new ByteArrayOutputStream();
					} 
				} else {
					switch (mode) {
						case HEADER: {
							// Each "name=value" or "name:value" piece becomes one entry, so
							// "Content-Disposition: form-data; name=\"f\"" yields
							// Content-Disposition -> form-data and name -> f once the quotes are
							// stripped.
							Parameters headerParameters = new Parameters(line.split(";"));
							for (String parameter : headerParameters) {
								String value = headerParameters.getProperty(parameter);
								if (value.startsWith("\"") && value.endsWith("\"")) {
									value = value.substring(1,value.length()-1);
								}
								headers.put(parameter, value);
							}
							break;
						}
						case DATA: {
							//	The line break before a boundary belongs to the boundary, so each one is written only once more data follows
							int breakLength = bytes[bytes.length - 1] != '\n' ? 0 : bytes.length > 1 && bytes[bytes.length - 2] == '\r' ? 2 : 1;
							out.write(lineBreak);
							out.write(bytes, 0, bytes.length - breakLength);
							lineBreak = Arrays.copyOfRange(bytes, bytes.length - breakLength, bytes.length);
							break;
						}
					}
				}
			}
		} catch (IOException $ex) {
			throw new RuntimeException($ex);
		}
	}

	public File file(String $key) {
		return _files.get($key);
	}

	public Map<String,File> files() {
		return ImmutableMap.copyOf(_files);
	}

	/**
	 * Returns the bytes up to and including the first $byte, or all remaining bytes at end of
	 * stream; null only when nothing was left to read.
	 */
	private static byte [] readUntilByte(InputStream $in, int $byte) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int b = 0;
		do {
			try {
				b = $in.read();
				if (b != -1) {
					out.write(b);
				}
			} catch (IOException $ex) {
				throw new RuntimeException($ex);
			}
		} while (b != $byte && b != -1);
		byte [] bytes = out.toByteArray();
		if (bytes.length == 0) {
			return null;
		}
		return bytes;
	}

	private static boolean isWithin(File $base, File $file, boolean $allowSame) throws IOException {
		String base = $base.getCanonicalPath();
		String path = $file.getCanonicalPath();
		if (path.equals(base)) {
			return $allowSame;
		}
		// The separator is added before the prefix test, so a base of /up does not accept
		// /upload/x.
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private static File getDefaultUploadDirectory() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

}
