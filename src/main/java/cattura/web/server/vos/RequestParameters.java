/*
 * Builds parameters from a webbit request: GET requests read the query string, all other methods
 * read the form body, and a null value is stored as an empty string.
 */
package cattura.web.server.vos;

import java.util.logging.Logger;

import org.webbitserver.HttpRequest;

public class RequestParameters extends Parameters {

	private static final Logger LOGGER = Logger.getLogger(RequestParameters.class.getName());

	/**
	 * Lets subclasses such as the multipart parser fill entries themselves instead of reading
	 * query or form parameters.
	 */
	protected RequestParameters() {}

	RequestParameters(HttpRequest $request) {
		try {
			if ($request.method().equalsIgnoreCase("get")) {
				for (String key : $request.queryParamKeys()) {
					set(key,$request.queryParam(key) != null ? $request.queryParam(key) : "");
				}
			} else {
				for (String key : $request.postParamKeys()) {
					set(key,$request.postParam(key) != null ? $request.postParam(key) : "");
				}
			}
		} catch (IllegalArgumentException $exception) {
			//	IllegalArgumentException, thrown from HttpRequest.postParam() & HttpRequest.queryParam(),
			//		is caused by using a reserved url-encoded character in the body (postParameters) or querystring (queryParameters)
			if ($exception.getMessage().contains("Illegal hex characters in escape (%) pattern")) {
				// Only this message becomes ParameterParseFailureException; any other
				// IllegalArgumentException is rethrown unchanged.
				throw new ParameterParseFailureException("Failed to parse request parameters: " + $exception.getLocalizedMessage());
			} else {
				throw $exception;
			}
		}
	}

	class ParameterParseFailureException extends RuntimeException {
		public ParameterParseFailureException(String $message) {
			super($message);
		}
	}

}
