/*
 * Immutable set of four options: whether keys are included, an indentation string, and left and
 * right prefix strings. Instances are made only through the nested Builder, either fresh from
 * builder() or seeded from an existing instance by modify(). indentBy uses that round trip to
 * return a copy with deeper indentation. A null indentation means no indenting, which indenting()
 * reports.
 */
package oracle.dbtools.rest.resource.generator.object;

public final class ObjectFilterGeneratorOptions {

	public static Builder builder() {
		return new Builder();
	}


	public static final class Builder {

		public ObjectFilterGeneratorOptions build() {
			return new ObjectFilterGeneratorOptions(includeKeys, indentation, leftPrefix, rightPrefix);
		}

		public Builder includeKeys(boolean includeKeys) {
			this.includeKeys = includeKeys;
			return this;
		}

		public Builder indentation(String indentation) {
			this.indentation = indentation;
			return this;
		}

		/**
		 * Indent by the specified number of spaces; a negative offset disables indentation.
		 */
		public Builder indentation(int offset) {
			// For example, 4 gives four spaces, and 0 gives the empty string, which still counts
			// as indenting; any negative offset gives null.
			if (offset >= 0) {
				this.indentation = identation("", offset);
			}
			else {
				this.indentation = null;
			}
			return this;
		}

		public Builder leftPrefix(String leftPrefix) {
			this.leftPrefix = leftPrefix;
			return this;
		}

		public Builder rightPrefix(String rightPrefix) {
			this.rightPrefix = rightPrefix;
			return this;
		}

		private Builder() {
			// empty
		}


		/**
		 * Used by modify() to copy every field of an existing instance.
		 */
		private Builder(boolean includeKeys, String indentation, String leftPrefix, String rightPrefix) {
			this.includeKeys = includeKeys;
			this.indentation= indentation;
			this.leftPrefix = leftPrefix;
			this.rightPrefix = rightPrefix;
		}


		/**
		 * Defaults are keys included, no indentation and no prefixes; DEFAULT is built from these.
		 */
		private boolean includeKeys = true;
		private String indentation = null;
		private String leftPrefix = null;
		private String rightPrefix = null;
	}


	public Builder modify() {
		return new Builder(includeKeys, indentation, leftPrefix, rightPrefix);
	}

	public boolean includeKeys() {
		return includeKeys;
	}

	public String indentation() {
		return indentation;
	}

	public boolean indenting() {
		return indentation != null;
	}

	public String leftPrefix() {
		return leftPrefix;
	}

	public String rightPrefix() {
		return rightPrefix;
	}

	/**
	 * Indent from the current location, plus the specified number of spaces.
	 */
	public ObjectFilterGeneratorOptions indentBy(int offset) {
		// Returns the same instance when indentation is off or offset is below 1; with two spaces
		// of indentation, indentBy(3) returns a copy with five spaces.
		if (indentation != null && offset >= 1) {
			return modify().indentation(identation(indentation, offset)).build();
		}
		return this;
	}


	private ObjectFilterGeneratorOptions(boolean includeKeys, String indentation, String leftPrefix, String rightPrefix) {
		this.includeKeys = includeKeys;
		this.indentation= indentation;
		this.leftPrefix = leftPrefix;
		this.rightPrefix = rightPrefix;
	}


	private final boolean includeKeys;
	private final String indentation;
	private final String leftPrefix;
	private final String rightPrefix;


	/**
	 * Appends offset spaces to the given string; a null string or an offset under 1 returns the
	 * input unchanged.
	 */
	private static String identation(String indentation, int offset) {
		if (indentation != null && offset >= 1) {
			StringBuilder sb = new StringBuilder(indentation);
			for (int i=0; i<offset; ++i) {
				sb.append(" ");
			}
			return sb.toString();
		}
		else {
			return indentation;
		}

	}


	/**
	 * Shared instance holding the builder defaults.
	 */
	public static final ObjectFilterGeneratorOptions DEFAULT = builder().build();

}
