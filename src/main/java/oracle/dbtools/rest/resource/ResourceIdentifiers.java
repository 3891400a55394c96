package oracle.dbtools.rest.resource;

import java.util.List;

/**
 * Encodes the key values of an item as the identifier that ends its URI, and decodes it again:
 * the values separated by commas, each percent encoded, such as {@code 10,Sales%20East}.
 */
public interface ResourceIdentifiers {

	/**
	 * @param keyValues the key values of the item, in key order
	 * @return the identifier
	 */
	String encode(Iterable<?> keyValues);

	/**
	 * @param identifier the identifier
	 * @return the key values, as text, in key order
	 */
	List<String> decode(String identifier);
}
