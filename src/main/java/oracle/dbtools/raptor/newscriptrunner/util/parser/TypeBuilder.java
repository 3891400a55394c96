/*
 * Collects the parts of a command type through chained setters and freezes them into an immutable
 * Type when build is called. Build copies the builder's nested types, options and parameters into
 * unmodifiable lists inside a private TypeImpl, so later calls on the builder leave built types
 * unchanged. The declared name, or the id's text when no name was set, feeds Synonyms to derive
 * the full name, the usage name and the synonyms. The syntax supplier assembles a usage line from
 * these parts each time it is asked.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Builds a {@link Type}. Without a name, the type is named after its id.
 */
public class TypeBuilder {

	private final Id id;
	private String name;
	private boolean base;
	private String helpId;
	private final List<Type> nestedTypes = new ArrayList<Type>();
	private final List<Option<?>> options = new ArrayList<Option<?>>();
	private final List<Parameter<?>> parameters = new ArrayList<Parameter<?>>();
	private Grammar<?> grammar;

	/**
	 * Package-private, so builders are created only within this package; the id is fixed here for
	 * good.
	 */
	TypeBuilder(Id id) {
		this.id = id;
	}

	/**
	 * The name; an apostrophe marks the shortest abbreviation, as in "conn'ect".
	 */
	public TypeBuilder name(String name) {
		this.name = name;
		return this;
	}

	public TypeBuilder base() {
		this.base = true;
		return this;
	}

	public TypeBuilder helpId(String helpId) {
		this.helpId = helpId;
		return this;
	}

	public TypeBuilder add(Type type) {
		nestedTypes.add(type);
		return this;
	}

	public TypeBuilder add(Option<?> option) {
		options.add(option);
		return this;
	}

	public TypeBuilder add(Parameter<?> parameter) {
		parameters.add(parameter);
		return this;
	}

	/**
	 * The remainder of the command, as typed, is an optional string value under the id.
	 */
	public TypeBuilder setLiteralGrammar(Id grammarId) {
		// Replaces any grammar set by an earlier call, so a type holds at most one.
		this.grammar = Grammar.literal(grammarId, false);
		return this;
	}

	public Type build() {
		return new TypeImpl(this);
	}

	private static final class TypeImpl implements Type {
		private final Id id;
		private final String name;
		private final String usageName;
		private final Synonyms synonyms;
		private final boolean base;
		private final String helpId;
		private final List<Type> nestedTypes;
		private final List<Option<?>> options;
		private final List<Parameter<?>> parameters;
		private final Grammar<?> grammar;

		TypeImpl(TypeBuilder builder) {
			// Falls back to the id's text when name was never called, so every built type has a
			// name.
			String declared = builder.name != null ? builder.name : builder.id.toString();
			id = builder.id;
			name = Synonyms.fullName(declared);
			usageName = Synonyms.usageName(declared);
			synonyms = new Synonyms(declared);
			base = builder.base;
			helpId = builder.helpId;
			// Copying before wrapping lets one builder be reused: types already built do not see
			// later additions.
			nestedTypes = Collections.unmodifiableList(new ArrayList<Type>(builder.nestedTypes));
			options = Collections.unmodifiableList(new ArrayList<Option<?>>(builder.options));
			parameters = Collections.unmodifiableList(new ArrayList<Parameter<?>>(builder.parameters));
			grammar = builder.grammar;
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
			// Rebuilds the text on every get from the frozen lists: options always in brackets,
			// parameters and grammar bracketed only when not required, so one option and one
			// required parameter give "usage [opt] param".
			return () -> {
				StringBuilder sb = new StringBuilder(usageName);
				for (Option<?> option : options) {
					sb.append(" [").append(option.getSyntax().get()).append(']');
				}
				for (Parameter<?> parameter : parameters) {
					sb.append(' ').append(parameter.isRequired() ? parameter.getSyntax().get() : "[" + parameter.getSyntax().get() + "]");
				}
				if (grammar != null) {
					sb.append(' ').append(grammar.isRequired() ? grammar.getSyntax() : "[" + grammar.getSyntax() + "]");
				}
				return sb.toString();
			};
		}

		@Override
		public String getHelpId() {
			return helpId;
		}

		@Override
		public boolean isBase() {
			return base;
		}

		@Override
		public List<Type> getNestedTypes() {
			return nestedTypes;
		}

		@Override
		public List<Option<?>> getOptions() {
			return options;
		}

		@Override
		public List<Parameter<?>> getParameters() {
			return parameters;
		}

		@Override
		public Grammar<?> getGrammar() {
			return grammar;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
