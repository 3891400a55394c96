package oracle.dbtools.connections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved form of a connection: the class that makes it and its named values, secrets among
 * them only in encrypted form.
 */
public class ConnectionReference {

	private final String className;
	private final List<ReferencePair<?>> values;

	private ConnectionReference(ReferenceBuilder builder) {
		this.className = builder.className;
		// The builder's list is copied, so values added to the builder after build() do not reach
		// this reference. getValues cannot be modified.
		this.values = Collections.unmodifiableList(new ArrayList<ReferencePair<?>>(builder.values));
	}

	public String getClassName() {
		return className;
	}

	public List<ReferencePair<?>> getValues() {
		return values;
	}

	/**
	 * Builds a {@link ConnectionReference}.
	 */
	public static class ReferenceBuilder {
		private final String className;
		private final List<ReferencePair<?>> values = new ArrayList<ReferencePair<?>>();

		public ReferenceBuilder(String className) {
			this.className = className;
		}

		/**
		 * Values keep the order they are added in. Duplicate keys are not merged, so a key added
		 * twice appears twice.
		 */
		public ReferenceBuilder addValue(ReferencePair<?> value) {
			values.add(value);
			return this;
		}

		public ConnectionReference build() {
			return new ConnectionReference(this);
		}
	}
}
