package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Collections;

/**
 * A group of {@link SQLRequest}s run one after the other, such as the statements element of an XML
 * script, with the properties given to the group.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class SQLProcess implements Iterable<SQLRequest> {

	private SQLProcess(Builder builder) {
		// Both collections are wrapped as unmodifiable, so the process cannot be changed through
		// its getters.
		this.requests = Collections.unmodifiableList(builder.requests);
		this.properties = Collections.unmodifiableMap(builder.properties);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Iterator<SQLRequest> iterator() {
		// Requests are iterated in the order they were added.
		return requests.iterator();
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public static class Builder {

		/**
		 * Order is kept, and the same request may be added more than once.
		 */
		public Builder add(SQLRequest request) {
			requests.add(request);
			return this;
		}

		public SQLProcess build() {
			return new SQLProcess(this);
		}

		public Builder property(String name, Object value) {
			// Properties keep their insertion order. A second value under the same name replaces
			// the first.
			properties.put(name, value);
			return this;
		}

		private final Map<String, Object> properties = new LinkedHashMap<>();
		private final List<SQLRequest> requests = new ArrayList<>();
	}

	private final Map<String, Object> properties;
	private final List<SQLRequest> requests;
}
