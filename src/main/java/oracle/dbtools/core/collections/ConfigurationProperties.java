package oracle.dbtools.core.collections;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Settings read from or written to a properties file, sorted by key. An instance does not change:
 * {@link #withProperty(String, String)} and {@link #remove(String)} give changed copies.
 */
public final class ConfigurationProperties {

	/**
	 * Shared by empty() and by build() with no settings, so an empty result from either is this
	 * one instance.
	 */
	private static final ConfigurationProperties EMPTY = new ConfigurationProperties(new TreeMap<String, String>());

	private final Map<String, String> values;

	private ConfigurationProperties(TreeMap<String, String> values) {
		// Every caller passes a fresh TreeMap that nothing else holds, so the read-only view makes
		// the instance fixed after creation.
		this.values = Collections.unmodifiableMap(values);
	}

	public static ConfigurationProperties empty() {
		return EMPTY;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Reads a properties file (ISO 8859-1 with Unicode escapes).
	 */
	public static ConfigurationProperties read(InputStream in) throws IOException {
		Properties properties = new Properties();
		properties.load(in);
		Builder builder = builder();
		for (String key : properties.stringPropertyNames()) {
			// A key repeated in the file keeps its last value, as Properties.load gives.
			builder.put(key, properties.getProperty(key));
		}
		return builder.build();
	}

	/**
	 * Writes the settings as a properties file, sorted by key, without a date comment.
	 */
	public void write(OutputStream out) throws IOException {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// One Properties per entry keeps the Properties escaping while the lines follow the
			// sorted key order; store also writes a date comment, dropped below.
			Properties one = new Properties();
			one.setProperty(entry.getKey(), entry.getValue());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			one.store(bytes, null);
			// store escapes characters outside ISO 8859-1, so decoding with it loses nothing. A
			// key starting with # is written escaped, so only comment lines are dropped.
			for (String line : bytes.toString(StandardCharsets.ISO_8859_1.name()).split("\r?\n")) {
				if (!line.startsWith("#") && !line.isEmpty()) {
					// Lines always end in \n, whatever the platform line separator is.
					out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		}
		out.flush();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public String getProperty(String key) {
		return values.get(key);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Set<String> keySet() {
		return values.keySet();
	}

	/**
	 * A copy with the setting changed.
	 */
	public ConfigurationProperties withProperty(String key, String value) {
		return builder().putAll(this).put(key, value).build();
	}

	/**
	 * A copy without the setting.
	 */
	public ConfigurationProperties remove(String key) {
		// Copied because the wrapped map is read-only; removing a missing key gives an equal copy.
		TreeMap<String, String> copy = new TreeMap<String, String>(values);
		copy.remove(key);
		return new ConfigurationProperties(copy);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is on the settings only, so an empty copy from remove equals EMPTY.
		return obj instanceof ConfigurationProperties && ((ConfigurationProperties) obj).values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}

	/**
	 * Builds {@link ConfigurationProperties}; a null value removes the setting.
	 */
	public static final class Builder {
		private final TreeMap<String, String> values = new TreeMap<String, String>();

		private Builder() {
		}

		public Builder put(String key, String value) {
			// The map never holds null values, so getProperty returning null always means the key
			// is absent. A null key throws NullPointerException from the TreeMap.
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
			return this;
		}

		public Builder putAll(ConfigurationProperties properties) {
			values.putAll(properties.values);
			return this;
		}

		public ConfigurationProperties build() {
			// Copied, so later puts on this builder leave built instances unchanged.
			return values.isEmpty() ? EMPTY : new ConfigurationProperties(new TreeMap<String, String>(values));
		}
	}
}
