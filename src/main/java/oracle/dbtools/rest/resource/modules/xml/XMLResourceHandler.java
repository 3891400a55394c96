package oracle.dbtools.rest.resource.modules.xml;

import java.util.List;

import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * A handler of a template of an XML module.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class XMLResourceHandler {

	/**
	 * Values are stored as given. The reader passes an unmodifiable parameter list and null for
	 * every absent attribute.
	 */
	XMLResourceHandler(String method, String type, Integer pageSize, XMLResourceHandlerContent content,
			List<ResourceParameter> parameters) {
		this.method = method;
		this.type = type;
		this.pageSize = pageSize;
		this.content = content;
		this.parameters = parameters;
	}

	public XMLResourceHandlerContent content() {
		return content;
	}

	/**
	 * @return the method, null for GET
	 */
	public String method() {
		return method;
	}

	/**
	 * @return the number of items of a page, null for that of the module
	 */
	public Integer pageSize() {
		return pageSize;
	}

	public List<ResourceParameter> parameters() {
		return parameters;
	}

	/**
	 * @return the source type, such as {@code json/collection}
	 */
	public String type() {
		return type;
	}

	private final XMLResourceHandlerContent content;
	private final String method;
	private final Integer pageSize;
	private final List<ResourceParameter> parameters;
	private final String type;
}
