package oracle.dbtools.rest.resource.modules.xml;

import java.util.List;

/**
 * A template of an XML module: its URI template, the entity tag of its resources and its
 * handlers.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class XMLResourceTemplate {

	/**
	 * Handlers are stored as given. The reader passes an unmodifiable list in document order.
	 */
	XMLResourceTemplate(String pattern, String etag, List<XMLResourceHandler> handlers) {
		this.pattern = pattern;
		this.etag = etag;
		this.handlers = handlers;
	}

	/**
	 * @return the entity tag: null for none, empty for a hash of the response, else the query
	 *         giving it
	 */
	public String etag() {
		return etag;
	}

	public List<XMLResourceHandler> handlers() {
		return handlers;
	}

	/**
	 * @return the URI template, relative to the module
	 */
	public String pattern() {
		// Null when the template element has no pattern attribute.
		return pattern;
	}

	private final String etag;
	private final List<XMLResourceHandler> handlers;
	private final String pattern;
}
