package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Makes the help pages of command types: for each type and each of its nested types, a page with
 * the type's description, its usage and its options and parameters. The page path is the type's
 * name, below the path of the type it is nested in, for example "CONNECT/ORACLE". Descriptions
 * come from the help texts under the help id, or else under the path.
 */
public class CommandPageAssemblers {

	private final Type root;

	private final List<Type> types;

	/**
	 * The pages of the types and of the types nested in them.
	 */
	public CommandPageAssemblers(Type type) {
		// A null root means top-level paths are the type names themselves.
		this.root = null;
		this.types = Arrays.asList(type);
	}

	/**
	 * The pages of the types nested in type, below the path of root; the page of root itself is
	 * left to the assembler of root.
	 */
	public CommandPageAssemblers(Type root, Type type) {
		this.root = root;
		// Only the nested types get pages; their paths start with root's name.
		this.types = type.getNestedTypes();
	}

	/**
	 * Hands each page, by path, to the consumer.
	 */
	public void assemble(HelpContainer texts, Environment environment, int lineSize, BiConsumer<String, String> pages) {
		Locale locale = environment != null ? environment.getLocale() : Locale.getDefault();
		for (Type type : types) {
			assemble(type, root == null ? "" : root.getName(), texts, locale, lineSize, pages);
		}
	}

	private void assemble(Type type, String parentPath, HelpContainer texts, Locale locale, int lineSize,
			BiConsumer<String, String> pages) {
		// Every nested type's path adds "/Name", as in "CONNECT/ORACLE". The page key is that path
		// in upper case.
		String path = parentPath.isEmpty() ? type.getName() : parentPath + '/' + type.getName();
		StringBuilder page = new StringBuilder();
		// The heading shows the path with spaces, as in "CONNECT ORACLE".
		page.append(path.replace('/', ' ')).append('\n');
		Optional<String> description = text(texts, type.getHelpId(), path);
		if (description.isPresent()) {
			page.append('\n').append(wrap(description.get(), lineSize, "")).append('\n');
		}
		page.append('\n').append(Messages.getString(Messages.Key.USAGE, locale)).append('\n');
		page.append(wrap(type.getSyntax().get(), lineSize, "  ")).append('\n');
		if (!type.getOptions().isEmpty()) {
			page.append('\n').append(Messages.getString(Messages.Key.OPTIONS, locale)).append('\n');
			for (Option<?> option : type.getOptions()) {
				page.append(item(option.getSyntax().get(), text(texts, option.getHelpId(), path + '/' + option.getName()), lineSize));
			}
		}
		if (!type.getParameters().isEmpty()) {
			page.append('\n').append(Messages.getString(Messages.Key.PARAMETERS, locale)).append('\n');
			for (Parameter<?> parameter : type.getParameters()) {
				// Parameter names are upper-cased for the text key; option names are used as they
				// are.
				page.append(item(parameter.getSyntax().get(), text(texts, parameter.getHelpId(), path + '/' + parameter.getName().toUpperCase(Locale.US)), lineSize));
			}
		}
		// The nested types are listed on the parent page first. The recursion below then hands the
		// parent's page over before the children's.
		for (Type nested : type.getNestedTypes()) {
			page.append('\n').append("  ").append(nested.getName().toLowerCase(Locale.US));
		}
		if (!type.getNestedTypes().isEmpty()) {
			page.append('\n');
		}
		pages.accept(path.toUpperCase(Locale.US), page.toString());
		for (Type nested : type.getNestedTypes()) {
			assemble(nested, path, texts, locale, lineSize, pages);
		}
	}

	private static Optional<String> text(HelpContainer texts, String helpId, String path) {
		Optional<String> text = helpId != null ? texts.get(helpId) : Optional.<String>empty();
		// The help id is tried first, and the upper-case path only when the id is null or has no
		// text.
		return text.isPresent() ? text : texts.get(path.toUpperCase(Locale.US));
	}

	private static String item(String syntax, Optional<String> description, int lineSize) {
		StringBuilder sb = new StringBuilder("  ").append(syntax).append('\n');
		if (description.isPresent()) {
			sb.append(wrap(description.get(), lineSize, "      ")).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Breaks the text into lines of at most lineSize characters at spaces, each line indented.
	 */
	static String wrap(String text, int lineSize, String indent) {
		// Width is never below 20. With lineSize 80 and a six-space indent, a line holds 74
		// characters of text.
		int width = Math.max(20, lineSize - indent.length());
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps trailing empty paragraphs, so blank lines at the end survive.
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				// A word is moved to a new line only when the line already has text. A single word
				// longer than the width stays whole, making that line longer.
				if (line.length() > 0 && line.length() + 1 + word.length() > width) {
					sb.append(indent).append(line).append('\n');
					line.setLength(0);
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			sb.append(indent).append(line).append('\n');
		}
		// Drops the newline after the last line.
		return sb.substring(0, sb.length() - 1);
	}
}
