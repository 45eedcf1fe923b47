// Stand-in for the host agent's utility: runs a call and keeps its value or its exception.
package cattura.utils.exception;

import cattura.utils.data_structures.Either;

import java.util.concurrent.Callable;

public final class ExceptionUtils {

	private ExceptionUtils() {}

	public static <T> Either<T> asEither(Callable<T> $call) {
		try {
			return Either.value($call.call());
		} catch (Exception $exception) {
			return Either.exception($exception);
		}
	}
}
