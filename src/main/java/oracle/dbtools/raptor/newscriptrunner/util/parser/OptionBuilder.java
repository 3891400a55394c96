/*
 * Collects an option's id, name, abbreviations, help id and flag setting through chained calls.
 * Build then freezes them into an immutable OptionImpl and runs the inherited validate on it. The
 * name is normalised through Synonyms, so both the typed forms and the usage text derive from it.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Builds an {@link Option}. Without a name, the option is named after its id.
 */
public class OptionBuilder extends AttributeBuilder<OptionBuilder> {

	private final Id id;
	private String name;
	private String[] abbrevs = new String[0];
	private String helpId;
	private boolean flag;

	OptionBuilder(Id id) {
		this.id = id;
	}

	public OptionBuilder name(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Further names the option may be typed as, for example "V" for VERBOSE.
	 */
	public OptionBuilder abbrevs(String... abbrevs) {
		this.abbrevs = abbrevs;
		return this;
	}

	public OptionBuilder helpId(String helpId) {
		this.helpId = helpId;
		return this;
	}

	/**
	 * The option takes no value; given, it is true.
	 */
	public OptionBuilder flag() {
		this.flag = true;
		dataType(Boolean.class);
		return this;
	}

	public <T> Option<T> build() {
		OptionImpl<T> option = new OptionImpl<T>(this);
		validate(option);
		return option;
	}

	private static final class OptionImpl<T> extends AttributeImpl<T> implements Option<T> {
		private final Id id;
		private final String name;
		private final Synonyms synonyms;
		private final String helpId;
		private final boolean flag;
		private final String[] abbrevs;

		OptionImpl(OptionBuilder builder) {
			super(builder);
			// Example: id VERBOSE with no name declares "VERBOSE". Name "verb'ose" gives the full
			// name VERBOSE and the synonyms VERB through VERBOSE, plus the abbreviations in upper
			// case.
			String declared = builder.name != null ? builder.name : builder.id.toString();
			id = builder.id;
			name = Synonyms.fullName(declared);
			synonyms = new Synonyms(declared, builder.abbrevs);
			helpId = builder.helpId;
			flag = builder.flag;
			abbrevs = builder.abbrevs;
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
			// The text is built on each call, so it reflects the data type at that moment.
			// Example: name USER with abbreviation u and String data gives "-USER|-U <user>". A
			// flag, or any Boolean option, omits the value placeholder.
			return () -> {
				StringBuilder sb = new StringBuilder("-").append(name);
				for (String abbrev : abbrevs) {
					sb.append("|-").append(abbrev.toUpperCase(Locale.US));
				}
				if (!flag && getDataType() != Boolean.class) {
					sb.append(" <").append(name.toLowerCase(Locale.US)).append('>');
				}
				return sb.toString();
			};
		}

		@Override
		public String getHelpId() {
			return helpId;
		}

		@Override
		public boolean isFlag() {
			return flag;
		}
	}
}
