/*
 * Holds serializer options as an immutable value made by a mutable builder: each setter records a
 * field and returns the builder for chaining, and build copies both fields into a new instance, so
 * later setter calls leave options already built unchanged.
 */
package oracle.dbtools.common.xml;

/**
 * The {@link XMLSerializerOptions} made by {@link XMLSerializersProvider}.
 */
final class XMLSerializerOptionsImpl implements XMLSerializerOptions {

	private XMLSerializerOptionsImpl(Builder b) {
		this.emitDecl = b.emitDecl;
		this.indent = b.indent;
	}

	@Override
	public boolean emitDecl() {
		return emitDecl;
	}

	@Override
	public int indent() {
		return indent;
	}

	@Override
	public String toString() {
		return "XMLSerializerOptions [emitDecl=" + emitDecl + ", indent=" + indent + "]";
	}

	static final class Builder implements XMLSerializerOptions.Builder {
		@Override
		public XMLSerializerOptions build() {
			return new XMLSerializerOptionsImpl(this);
		}

		@Override
		public Builder emitDecl(boolean emitDecl) {
			this.emitDecl = emitDecl;
			return this;
		}

		@Override
		public Builder indent(int indent) {
			this.indent = indent;
			return this;
		}

		/**
		 * Left unset, these stay false and 0, so the built options write no declaration and no
		 * indenting.
		 */
		private boolean emitDecl;
		private int indent;
	}

	private final boolean emitDecl;
	private final int indent;
}
