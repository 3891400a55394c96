package oracle.dbtools.rest.resource.modules.xml;

import java.util.List;

/**
 * A resource module defined in XML:
 *
 * <pre>
 * &lt;module name="example" uriPrefix="example/" pageSize="25" preHook="" originsAllowed=""
 *         disabledBy="" enabledBy="" enabledByCondition="AND" resourceBundle=""
 *         introducedSince="" removedSince="" describedBy=""&gt;
 *   &lt;template pattern="items/:id" etag=""&gt;
 *     &lt;handler method="GET" type="json/collection" pageSize="10"&gt;
 *       &lt;source&gt;&lt;![CDATA[select * from items where id = :id]]&gt;&lt;/source&gt;
 *       &lt;parameter name="id" aliasing="id" kind="URI" access="IN" type="Integer"/&gt;
 *     &lt;/handler&gt;
 *   &lt;/template&gt;
 * &lt;/module&gt;
 * </pre>
 *
 * The settings of {@code disabledBy} and {@code enabledBy} are separated by commas.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class XMLResourceModule {

	/**
	 * Fields are taken from the builder as they are, not copied. Immutability relies on the
	 * builder holding unmodifiable lists, as XMLResourceModulesProvider supplies.
	 */
	XMLResourceModule(Builder b) {
		this.name = b.name;
		this.uriPrefix = b.uriPrefix;
		this.pageSize = b.pageSize;
		this.preHook = b.preHook;
		this.originsAllowed = b.originsAllowed;
		this.disabledBy = b.disabledBy;
		this.enabledBy = b.enabledBy;
		this.enabledByCondition = b.enabledByCondition;
		this.resourceBundle = b.resourceBundle;
		this.introducedSince = b.introducedSince;
		this.removedSince = b.removedSince;
		this.describedBy = b.describedBy;
		this.templates = b.templates;
	}

	public String describedBy() {
		return describedBy;
	}

	/**
	 * Empty, not null, when read from XML without the attribute. The same holds for enabledBy and
	 * originsAllowed.
	 */
	public List<String> disabledBy() {
		return disabledBy;
	}

	public List<String> enabledBy() {
		return enabledBy;
	}

	/**
	 * @return AND when every setting of {@link #enabledBy()} must be true, OR when one suffices
	 */
	public String enabledByCondition() {
		// Null when the attribute is absent. The value is not checked against AND or OR here.
		return enabledByCondition;
	}

	public String introducedSince() {
		return introducedSince;
	}

	public String name() {
		return name;
	}

	public List<String> originsAllowed() {
		return originsAllowed;
	}

	public Integer pageSize() {
		return pageSize;
	}

	/**
	 * @return the function run before the handlers, null for none
	 */
	public String preHook() {
		return preHook;
	}

	public String removedSince() {
		return removedSince;
	}

	public String resourceBundle() {
		return resourceBundle;
	}

	public List<XMLResourceTemplate> templates() {
		return templates;
	}

	/**
	 * @return the base path of the module, null for the root
	 */
	public String uriPrefix() {
		return uriPrefix;
	}

	@Override
	public String toString() {
		// Prints "null" for a module with no name or prefix.
		return "XMLResourceModule [" + name + ", " + uriPrefix + "]";
	}

	/**
	 * Plain mutable fields, filled directly by the reader. Unset fields stay null.
	 */
	static class Builder {
		String describedBy;
		List<String> disabledBy;
		List<String> enabledBy;
		String enabledByCondition;
		String introducedSince;
		String name;
		List<String> originsAllowed;
		Integer pageSize;
		String preHook;
		String removedSince;
		String resourceBundle;
		List<XMLResourceTemplate> templates;
		String uriPrefix;
	}

	private final String describedBy;
	private final List<String> disabledBy;
	private final List<String> enabledBy;
	private final String enabledByCondition;
	private final String introducedSince;
	private final String name;
	private final List<String> originsAllowed;
	private final Integer pageSize;
	private final String preHook;
	private final String removedSince;
	private final String resourceBundle;
	private final List<XMLResourceTemplate> templates;
	private final String uriPrefix;
}
