// Stand-in for the host agent's JSON parser; Default hands the parsing to Gson.
package cattura.utils.parsing;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

public interface JSON {

	Either<Object> parse(String $text);

	<T> Either<T> parse(String $text, Class<T> $class);

	class Default implements JSON {

		private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();

		@Override
		public Either<Object> parse(String $text) {
			return parse($text, Object.class);
		}

		@Override
		public <T> Either<T> parse(String $text, Class<T> $class) {
			return ExceptionUtils.asEither(() -> GSON.fromJson($text, $class));
		}
	}
}
