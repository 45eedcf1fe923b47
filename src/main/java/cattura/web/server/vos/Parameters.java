/*
 * Holds string-keyed values in insertion order and offers typed reads. The numeric getters take
 * Number values directly and parse anything else from its string form; their default-taking
 * variants and getEnum's fall back when the key is missing or the text does not parse. It can be
 * filled from Properties, a map, "key=value" strings or other Parameters, and subclasses add
 * entries through the protected set. Through the Map interface it reads like any map, but put,
 * remove, putAll and clear throw UnsupportedOperationException.
 */
package cattura.web.server.vos;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

@Deprecated
public class Parameters implements Map<String,Object>,Iterable<String> {

	/**
	 * Backing map; its insertion order is what keys(), iterator() and toString() show.
	 */
	private Map<String,Object> _variables = Maps.newLinkedHashMap();
	/**
	 * Compared after lower-casing, so "FALSE" reads as false while "no" or "off" count as true.
	 */
	private static final List<String> FALSE_SYNONYMS = Arrays.asList("false","0","");
	private final JSON _json = new JSON.Default();

	public Parameters(Properties $vars) {
		addFromProperties($vars);
	}

	public Parameters(Map<String,Object> $vars) {
		addFromMap($vars);
	}

	protected Parameters() {}

	public Parameters(String ... $keyValuePairs) {
		addFromKeyValuePairs($keyValuePairs);
	}

	/**
	 * Later arguments overwrite earlier ones that share a key.
	 */
	public Parameters(Parameters ... $parameters) {
		for (Parameters params : $parameters) {
			addFromMap(params._variables);
		}
	}

	/**
	 * True only when every key is present; with no keys at all it returns true.
	 */
	public boolean has(String ... $keys) {
		for (String key : $keys) {
			if (!_variables.containsKey(key)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A missing key or stored null throws IllegalArgumentException; a string such as "12.5" throws
	 * NumberFormatException, while a Double 12.5 truncates to 12.
	 */
	public int getInteger(String $key) {
		Object value = _variables.get($key);
		if (value == null) {
			throw exceptionForMissingKey($key);
		}
		if (value instanceof Number) {
			return ((Number)value).intValue();
		}
		return Integer.parseInt(value.toString());
	}

	public int getInteger(String $key, int $default) {
		try {
			// Only NumberFormatException becomes the default; the has check keeps a missing key
			// from reaching the throwing getter.
			return has($key) ? getInteger($key) : $default;
		} catch (NumberFormatException $e) {
			return $default;
		}
	}

	public double getDouble(String $key) {
		Object value = _variables.get($key);
		if (value == null) {
			throw exceptionForMissingKey($key);
		}
		if (value instanceof Number) {
			return ((Number)value).doubleValue();
		}
		return Double.parseDouble(value.toString());
	}

	public double getDouble(String $key, double $default) {
		try {
			return has($key) ? getDouble($key) : $default;
		} catch (NumberFormatException $e) {
			return $default;
		}
	}

	public long getLong(String $key) {
		Object value = _variables.get($key);
		if (value == null) {
			throw exceptionForMissingKey($key);
		}
		if (value instanceof Number) {
			return ((Number)value).longValue();
		}
		return Long.parseLong(value.toString());
	}

	public long getLong(String $key, long $default) {
		try {
			return has($key) ? getLong($key) : $default;
		} catch (NumberFormatException $e) {
			return $default;
		}
	}

	public String getString(String $key) {
		if (!this.has($key)) {
			throw new IllegalArgumentException("No such key " + $key);
		}
		return _variables.get($key).toString();
	}

	public String getString(String $key, String $default) {
		return has($key) ? getString($key) : $default;
	}

	public String getProperty(String $key) {
		return getString($key);
	}

	public String getProperty(String $key, String $default) {
		return getString($key, $default);
	}

	@Deprecated
	public Object getJSON(String $key) {
		// A missing key throws from getString before any parsing starts.
		String rawJson = getString($key);
		Either result = _json.parse(rawJson);
		if (result.hasValue()) {
			return result.getVal();
		} else {
			return null;
		}
	}

	public boolean isInteger(String $key) {
		if (!has($key)) {
			return false;
		}
		try {
			Integer.parseInt(getString($key));
		} catch (NumberFormatException $e) {
			return false;
		}
		return true;
	}

	public boolean isLong(String $key) {
		if (!has($key)) {
			return false;
		}
		try {
			Long.parseLong(getString($key));
		} catch (NumberFormatException $e) {
			return false;
		}
		return true;
	}

	public boolean isDouble(String $key) {
		if (!has($key)) {
			return false;
		}
		try {
			Double.parseDouble(getString($key));
		} catch (NumberFormatException $e) {
			return false;
		}
		return true;
	}

	public boolean isJSON(String $key) {
		if (!has($key)) {
			return false;
		}
		return _json.parse(getString($key)).hasValue();
	}

	/**
	 * A missing key also gives false, since getString throws IllegalArgumentException just as an
	 * unknown constant name does.
	 */
	public <T extends Enum> boolean isEnum(String $key,Class<T> $class) {
		try {
			Enum.valueOf($class, getString($key));
		} catch (IllegalArgumentException $ex) {
			return false;
		}
		return true;
	}

	public boolean getBoolean(String $key) {
		Object value = _variables.get($key);
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean)value;
		}
		// Numbers are truncated first, so 0.5 reads as false and 2 as true.
		if (value instanceof Number) {
			return ((Number)value).intValue() != 0;
		}
		return !FALSE_SYNONYMS.contains(value.toString().toLowerCase());
	}

	public boolean getBoolean(String $key, boolean $default) {
		return has($key) ? getBoolean($key) : $default;
	}

	public <T extends Enum> T getEnum(String $key, Class<T> $class) {
		return (T) Enum.valueOf($class, getString($key));
	}

	/**
	 * The catch covers both a missing key and an unknown constant name, since each throws
	 * IllegalArgumentException.
	 */
	public <T extends Enum> T getEnum(String $key, Class<T> $class, T $default) {
		try {
			return getEnum($key, $class);
		} catch (IllegalArgumentException $ex) {
			return $default;
		}
	}

	public String toString() {
		return _variables.toString();
	}

	@Override
	public Iterator<String> iterator() {
		return this.keys().iterator();
	}

	public Settings toSettings() {
		return new Settings.Default(this);
	}

	/**
	 * Returns an immutable snapshot, so an iterator already handed out does not see later changes
	 * to the backing map.
	 */
	public Collection<String> keys() {
		List<String> keys = new ArrayList<String>();
		for (Object key : _variables.keySet()) {
			keys.add(key.toString());
		}
		return ImmutableList.copyOf(keys);
	}

	private void addFromProperties(Properties $vars) {
		for (String key : $vars.stringPropertyNames()) {
			_variables.put(key, $vars.getProperty(key));
		}
	}

	private void addFromMap(Map<String,Object> $vars) {
		for (String key : $vars.keySet()) {
			// Null values are dropped, so a key mapped to null is treated as absent.
			if ($vars.get(key) == null) {
				continue;
			}
			Object value = $vars.get(key);
			_variables.put(key,value);
		}
	}

	private void addFromKeyValuePairs(String ... $keyValuePairs) {
		for (String keyValuePair : $keyValuePairs) {
			// Splits on the first ':', '|' or '=' only, so "url=a=b" keeps "a=b" as its value;
			// items without a separator are skipped.
			String [] keyAndValue = keyValuePair.split("[:|=]", 2);
			if (keyAndValue.length > 1) {
				_variables.put(keyAndValue[0].trim(),keyAndValue[1].trim());
			}
		}
	}

	/**
	 * Adds or overwrites an entry, bypassing the read-only put; request subclasses use it while
	 * parsing.
	 */
	protected void set(String $key, String $value) {
		_variables.put($key,$value);
	}

	@Override
	public int size() {
		return _variables.size();
	}

	@Override
	public boolean isEmpty() {
		return _variables.isEmpty();
	}

	@Override
	public boolean containsKey(Object $key) {
		return _variables.containsKey($key);
	}

	@Override
	public boolean containsValue(Object $value) {
		return _variables.containsValue($value);
	}

	@Override
	public Object get(Object $key) {
		return _variables.get($key);
	}

	/**
	 * Public mutators throw, but the views from keySet, values and entrySet are live views of the
	 * backing map.
	 */
	@Override
	public Object put(String $key, Object $value) {
		throw new UnsupportedOperationException("Parameters are read-only");
	}

	@Override
	public Object remove(Object $key) {
		throw new UnsupportedOperationException("Parameters are read-only");
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> $map) {
		throw new UnsupportedOperationException("Parameters are read-only");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Parameters are read-only");
	}

	@Override
	public Set<String> keySet() {
		return _variables.keySet();
	}

	@Override
	public Collection<Object> values() {
		return _variables.values();
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		return _variables.entrySet();
	}

	private IllegalArgumentException exceptionForMissingKey(String $key) {
		return new IllegalArgumentException("No such key " + $key);
	}

}
