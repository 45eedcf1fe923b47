// Stand-in for the host agent's utility: a value, or the exception that stopped it.
package cattura.utils.data_structures;

public final class Either<T> {

	private final T _val;
	private final Exception _exception;

	private Either(T $val, Exception $exception) {
		_val = $val;
		_exception = $exception;
	}

	public static <T> Either<T> value(T $val) {
		return new Either<>($val, null);
	}

	public static <T> Either<T> exception(Exception $exception) {
		return new Either<>(null, $exception);
	}

	public boolean hasValue() {
		return _exception == null;
	}

	public T getVal() {
		return _val;
	}

	public T getOrRethrow() {
		if (_exception instanceof RuntimeException) {
			throw (RuntimeException)_exception;
		}
		if (_exception != null) {
			throw new RuntimeException(_exception);
		}
		return _val;
	}

	public T or(T $fallback) {
		return hasValue() ? _val : $fallback;
	}
}
