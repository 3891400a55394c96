package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.Collections;
import oracle.dbtools.common.utils.Version;

/**
 * A script: the processes it runs in order, the version of the script format it was written for
 * and the format of its response.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class Script implements Iterable<SQLProcess> {

	/**
	 * The version may stay null. Only the response format gets a default.
	 */
	private Script(Builder builder) {
		this.processes = Collections.unmodifiableList(builder.processes);
		this.version = builder.version;
		this.responseFormat = builder.responseFormat != null ? builder.responseFormat
				: new ResponseFormatImpl.Builder().build();
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Iterator<SQLProcess> iterator() {
		return processes.iterator();
	}

	public ResponseFormat getResponseFormat() {
		return responseFormat;
	}

	/**
	 * @return the version of the script format, null when the script does not name one
	 */
	public Version getVersion() {
		return version;
	}

	public static class Builder {

		/**
		 * Processes run in the order they are added, and the same process may be added more than
		 * once.
		 */
		public Builder add(SQLProcess process) {
			processes.add(process);
			return this;
		}

		public Script build() {
			return new Script(this);
		}

		/**
		 * Null, or never calling this, gives the default format at build.
		 */
		public Builder responseFormat(ResponseFormat responseFormat) {
			this.responseFormat = responseFormat;
			return this;
		}

		public Builder version(Version version) {
			this.version = version;
			return this;
		}

		private final List<SQLProcess> processes = new ArrayList<>();
		private ResponseFormat responseFormat;
		private Version version;
	}

	private final List<SQLProcess> processes;
	private final ResponseFormat responseFormat;
	private final Version version;
}
