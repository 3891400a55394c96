package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * The handler of a resource defined in the schema that a request was chosen for: a handler of a
 * resource module, or an operation of a REST enabled object. Its metadata is read when it is
 * first chosen.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public final class JDBCChosenResource {

	/**
	 * The builder's values are copied as they are. Nothing is required, so any reference may be
	 * null, and editable is false unless set.
	 */
	private JDBCChosenResource(Builder b) {
		this.id = b.id;
		this.moduleId = b.moduleId;
		this.method = b.method;
		this.pattern = b.pattern;
		this.pagination = b.pagination;
		this.editable = b.editable;
		this.sourceType = b.sourceType;
		this.sourceHead = b.sourceHead;
	}

	public static Builder builder() {
		return new Builder();
	}

	public boolean editable() {
		return editable;
	}

	/**
	 * @return the identifier of the handler; of the object for a table or view; the overload for a
	 *         subprogram, 0 for none
	 */
	public Number id() {
		return id;
	}

	public String method() {
		return method;
	}

	/**
	 * @return the identifier of the module; of the object for a subprogram
	 */
	public Number moduleId() {
		return moduleId;
	}

	public PaginationMetadata pagination() {
		return pagination;
	}

	public RoutePattern pattern() {
		return pattern;
	}

	/**
	 * @return the subprogram a subprogram handler calls, as {@code package.subprogram}; null for the
	 *         object itself
	 */
	public String sourceHead() {
		return sourceHead;
	}

	public String sourceType() {
		return sourceType;
	}

	@Override
	public String toString() {
		// The text leaves out editable, moduleId, pagination and sourceHead.
		return "JDBCChosenResource [" + method + " " + pattern + ", id=" + id + ", sourceType=" + sourceType + "]";
	}

	/**
	 * Not thread-safe. One builder may build several resources, each taking the values set at that
	 * moment; later setter calls do not reach one already built.
	 */
	public static class Builder {

		public JDBCChosenResource build() {
			return new JDBCChosenResource(this);
		}

		public Builder editable(boolean editable) {
			this.editable = editable;
			return this;
		}

		/**
		 * A Number rather than a primitive, so an absent identifier can stay null.
		 */
		public Builder id(Number id) {
			this.id = id;
			return this;
		}

		public Builder method(String method) {
			this.method = method;
			return this;
		}

		public Builder moduleId(Number moduleId) {
			this.moduleId = moduleId;
			return this;
		}

		public Builder pagination(PaginationMetadata pagination) {
			this.pagination = pagination;
			return this;
		}

		public Builder pattern(RoutePattern pattern) {
			this.pattern = pattern;
			return this;
		}

		public Builder sourceHead(String sourceHead) {
			this.sourceHead = sourceHead;
			return this;
		}

		public Builder sourceType(String sourceType) {
			this.sourceType = sourceType;
			return this;
		}

		private boolean editable;
		private Number id;
		private String method;
		private Number moduleId;
		private PaginationMetadata pagination;
		private RoutePattern pattern;
		private String sourceHead;
		private String sourceType;
	}

	private final boolean editable;
	private final Number id;
	private final String method;
	private final Number moduleId;
	private final PaginationMetadata pagination;
	private final RoutePattern pattern;
	private final String sourceHead;
	private final String sourceType;
}
