/*
 * Turns the key values of an item into the identifier that ends its URI, and back. encode writes
 * the text of each value, percent encoded as UTF-8 and joined by commas; decode splits on the
 * commas and decodes each piece. The handling of '+' on both sides lets spaces and plus signs
 * survive the round trip, so "Sales East" is written as Sales%20East and read back as "Sales
 * East".
 */
package oracle.dbtools.rest.resource;

import jakarta.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;

/**
 * <em>Immutable</em>, thread-safe {@link ResourceIdentifiers}.
 */
@Provides
public class ResourceIdentifiersProvider implements ResourceIdentifiers {

	@Inject
	public ResourceIdentifiersProvider() {
	}

	@Override
	public List<String> decode(String identifier) {
		List<String> values = new ArrayList<>();
		if (identifier == null) {
			return values;
		}
		// A limit of -1 keeps trailing empty pieces, so "10," gives ["10", ""] rather than ["10"],
		// and an empty value at the end is not lost.
		for (String value : identifier.split(SEPARATOR, -1)) {
			try {
				// URLDecoder reads '+' as a space; turning it into %2B first keeps a literal plus,
				// so "a+b" decodes to "a+b", not "a b".
				values.add(URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name()));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return values;
	}

	@Override
	public String encode(Iterable<?> keyValues) {
		StringBuilder b = new StringBuilder();
		for (Object value : keyValues) {
			if (b.length() > 0) {
				b.append(SEPARATOR);
			}
			try {
				// URLEncoder writes a space as '+' and a literal plus as %2B, so this replace only
				// touches spaces. A comma inside a value comes out as %2C and cannot be mistaken
				// for the separator.
				b.append(URLEncoder.encode(text(value), StandardCharsets.UTF_8.name()).replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return b.toString();
	}

	private static String text(Object value) {
		// A null value, including a DataValue whose JDBC value is null, is written as empty text
		// and decodes as "", not null.
		if (value instanceof DataValue) {
			value = ((DataValue) value).getTypedValue(ValueType.JDBC);
		}
		if (value == null) {
			return "";
		} else if (value instanceof Timestamp) {
			return Timestamps.toString((Timestamp) value);
		}
		return value.toString();
	}

	private static final String SEPARATOR = ",";
}
