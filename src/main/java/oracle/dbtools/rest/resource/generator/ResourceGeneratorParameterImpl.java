/*
 * Holds a statement parameter together with an aliasing string and a Kind. Access, name,
 * direction, types, casting and defaulted are all answered by the wrapped parameter. Only aliasing
 * and kind are stored on this object. A private Builder wraps a statement-parameter builder and
 * passes the shared settings through to it. build() builds the inner parameter first and then
 * wraps it. Instances come from builder(), or from modify(), which returns a builder already
 * loaded with this parameter's values.
 */
package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementParameter;
import oracle.dbtools.raptor.datatypes.DataType;

public class ResourceGeneratorParameterImpl implements ResourceGeneratorParameter {

	/**
	 * The wrapped parameter, which supplies every value except aliasing and kind.
	 */
	private final Statement.Parameter parameter;
	private final String aliasing;
	private final Kind kind;
	
	private ResourceGeneratorParameterImpl(Statement.Parameter parameter, String aliasing, Kind kind) {
		this.parameter = parameter;
		this.aliasing = aliasing;
		this.kind = kind;
	}
	
	@Override
	public final ParameterAccess access() {
		return parameter.access();
	}
	
	@Override
	public final String name() {
		return parameter.name();
	}
	
	@Override
	public final boolean inbound() {
		return parameter.inbound();
	}
	
	@Override
	public final boolean outbound() {
		return parameter.outbound();
	}

	@Override
	public final DataType datatype() {
		return parameter.datatype();
	}
	
	@Override
	public final Class<?> type() {
		return parameter.type();
	}
	
	@Override
	public final Class<?> logicalType() {
		return parameter.logicalType();
	}
	
	@Override
	public final Object cast(Object value) {
		return parameter.cast(value);
	}
	
	/**
	 * The aliasing text stored at build time, which may be null when none was set.
	 */
	@Override
	public final String aliasing() {
		return aliasing;
	}
	
	@Override
	public final Kind kind() {
		return kind;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ResourceGeneratorParameter [kind=");
		builder.append(kind);
		builder.append(", access=");
		builder.append(access());
		builder.append(", aliasing=");
		builder.append(aliasing());
		builder.append(", name=");
		builder.append(name());
		builder.append(", type=");
		builder.append(type());
		builder.append(", defaulted=");
		builder.append(defaulted());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Unlike toString(), this asks the given provider for the alias of this object rather than
	 * printing the stored aliasing string.
	 */
	@Override
	public String toString(AliasProvider context) {
		final StringBuilder builder = new StringBuilder();
		builder.append("ResourceGeneratorParameter [kind=");
		builder.append(kind);
		builder.append(", access=");
		builder.append(access());
		builder.append(", alias=");
		builder.append(context.getAlias(this));
		builder.append(", name=");
		builder.append(name());
		builder.append(", type=");
		builder.append(type());
		builder.append(", defaulted=");
		builder.append(defaulted());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Starts from the inner parameter's own modify() builder and copies aliasing and kind into it,
	 * so calling build() straight away gives an equal-valued copy.
	 */
	@Override
	public final ResourceGeneratorParameter.Builder modify() {
		return new Builder(parameter.modify())
				.aliasing(aliasing)
				.kind(kind);
	}
	
	@Override
	public boolean defaulted() {
		return parameter.defaulted();
	}

	/**
	 * Gathers aliasing and kind itself and passes every other setting to the wrapped statement
	 * builder.
	 */
	private static class Builder implements ResourceGeneratorParameter.Builder {
		
		private final Statement.Parameter.Builder stmtParamBuilder;
		private String aliasing;
		private Kind kind;
		
		private Builder(Statement.Parameter.Builder stmtParamBuilder) {
			this.stmtParamBuilder = stmtParamBuilder;
		}
		
		@Override
		public ResourceGeneratorParameter build() {
			// A kind that was never set, or was set to null, becomes URI.
			return new ResourceGeneratorParameterImpl(stmtParamBuilder.build(), aliasing,
					kind != null ? kind : Kind.URI);
		}
		
		@Override
		public Builder name(String name) {
			stmtParamBuilder.name(name);
			return this;
		}
		
		@Override
		public Builder aliasing(CharSequence aliasing) {
			// Turns the text into a String now, so later edits to a mutable CharSequence such as
			// StringBuilder do not reach the built parameter.
			this.aliasing = aliasing == null ? null : aliasing.toString();
			return this;
		}
		
		@Override
		public Builder kind(Kind kind) {
			this.kind = kind;
			return this;
		}
		
		@Override
		public Builder access(ParameterAccess access) {
			stmtParamBuilder.access(access);
			return this;
		}
		
		@Override
		public Builder type(Class<?> logicalType) {
			stmtParamBuilder.type(logicalType);
			return this;
		}
		
		@Override
		public Builder type(Class<?> logicalType, Class<?> physicalType) {
			stmtParamBuilder.type(logicalType, physicalType);
			return this;
		}
		
		@Override
		public Builder type(DataType datatype) {
			stmtParamBuilder.type(datatype);
			return this;
		}
		
		@Override
		public Builder defaulted(boolean defaulted) {
			stmtParamBuilder.defaulted(defaulted);
			return this;
		}

	}

	/**
	 * Entry point for a new parameter, backed by a fresh StatementParameter builder.
	 */
	public static ResourceGeneratorParameter.Builder builder() {
		return new Builder(StatementParameter.builder());
	}
	
}
