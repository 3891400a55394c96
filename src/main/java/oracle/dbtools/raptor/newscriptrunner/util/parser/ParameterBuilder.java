/*
 * Collects a positional parameter's id and optional name. Build then makes an immutable
 * ParameterImpl and runs the inherited validate on it.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.function.Supplier;

/**
 * Builds a {@link Parameter}. Without a name, the parameter is named after its id.
 */
public class ParameterBuilder extends AttributeBuilder<ParameterBuilder> {

	private final Id id;
	private String name;
	private String helpId;

	ParameterBuilder(Id id) {
		this.id = id;
	}

	public ParameterBuilder name(String name) {
		this.name = name;
		return this;
	}

	public <T> Parameter<T> build() {
		ParameterImpl<T> parameter = new ParameterImpl<T>(this);
		validate(parameter);
		return parameter;
	}

	private static final class ParameterImpl<T> extends AttributeImpl<T> implements Parameter<T> {
		private final Id id;
		private final String name;
		private final Synonyms synonyms;
		private final String helpId;

		ParameterImpl(ParameterBuilder builder) {
			super(builder);
			id = builder.id;
			// Unlike an option's name, this name keeps its case and any apostrophe; only the
			// synonyms are upper-cased and expanded.
			name = builder.name != null ? builder.name : builder.id.toString();
			synonyms = new Synonyms(name);
			helpId = builder.helpId;
		}

		@Override
		public Id getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Synonyms getSynonyms() {
			return synonyms;
		}

		@Override
		public Supplier<String> getSyntax() {
			return () -> "<" + name + ">";
		}

		@Override
		public String getHelpId() {
			return helpId;
		}
	}
}
