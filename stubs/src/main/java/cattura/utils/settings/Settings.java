// Stand-in for the host agent's settings: typed, optional reads of a map's values.
package cattura.utils.settings;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface Settings {

	Optional<Object> get(String $key);

	Collection<String> keys();

	default Optional<String> getString(String $key) {
		return get($key).map(Object::toString);
	}

	default Optional<Integer> getInteger(String $key) {
		return parsed($key, Integer::valueOf, Number::intValue);
	}

	default Optional<Long> getLong(String $key) {
		return parsed($key, Long::valueOf, Number::longValue);
	}

	default Optional<Boolean> getBoolean(String $key) {
		return get($key).flatMap(value -> value instanceof Boolean ? Optional.of((Boolean)value)
				: value.toString().equalsIgnoreCase("true") ? Optional.of(true)
				: value.toString().equalsIgnoreCase("false") ? Optional.of(false) : Optional.empty());
	}

	/** A number is converted, a string parsed; one that doesn't parse reads as empty. */
	private <T> Optional<T> parsed(String $key, Function<String, T> $parse, Function<Number, T> $convert) {
		return get($key).flatMap(value -> {
			if (value instanceof Number) {
				return Optional.of($convert.apply((Number)value));
			}
			try {
				return Optional.of($parse.apply(value.toString().trim()));
			} catch (NumberFormatException $exception) {
				return Optional.empty();
			}
		});
	}

	class Default implements Settings {

		private final Map<String, ?> _values;

		public Default(Map<String, ?> $values) {
			_values = $values;
		}

		@Override
		public Optional<Object> get(String $key) {
			return Optional.ofNullable(_values.get($key));
		}

		@Override
		public Collection<String> keys() {
			return _values.keySet();
		}
	}
}
