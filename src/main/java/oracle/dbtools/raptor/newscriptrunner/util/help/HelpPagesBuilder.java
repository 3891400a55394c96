/*
 * Collects help containers and page assemblers. Build then runs each assembler, resolves every
 * text key against the containers in the order they were added, and gathers the pages by path into
 * a HelpPages.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Builds {@link HelpPages} from page assemblers and the help containers their texts come from.
 */
public class HelpPagesBuilder {

	private final Environment environment;
	private int lineSize;
	private final List<HelpContainer> containers = new ArrayList<HelpContainer>();
	private final List<CommandPageAssemblers> assemblers = new ArrayList<CommandPageAssemblers>();

	public HelpPagesBuilder(Environment environment) {
		this.environment = environment;
		// Without an environment the wrap width falls back to 80 columns; lineSize can override
		// either value.
		this.lineSize = environment != null ? environment.getConsoleLineSize() : 80;
	}

	public HelpPagesBuilder lineSize(int lineSize) {
		this.lineSize = lineSize;
		return this;
	}

	public HelpPagesBuilder addHelpContainer(HelpContainer container) {
		containers.add(container);
		return this;
	}

	/**
	 * Adds the help bundle of the command: {@code <package>.help.<Name>Help}, where Name is the
	 * class name without "Command", for example commands.help.DDLHelp for commands.DDLCommand.
	 */
	public HelpPagesBuilder addHelpContainerFor(IHelp command) {
		Class<?> commandClass = command.getClass();
		// Only a trailing "Command" is stripped, so DDLCommand gives DDLHelp. A class in the
		// default package has an empty package prefix and looks for help.DDLHelp.
		String simpleName = commandClass.getSimpleName().replaceFirst("Command$", "");
		String packageName = commandClass.getPackage() == null ? "" : commandClass.getPackage().getName() + '.';
		HelpBundleBuilder builder = new HelpBundleBuilder(packageName + "help." + simpleName + "Help");
		if (environment != null) {
			builder.locale(environment.getLocale());
		}
		return addHelpContainer(builder.build());
	}

	public HelpPagesBuilder addPages(CommandPageAssemblers pages) {
		assemblers.add(pages);
		return this;
	}

	/**
	 * Containers and assemblers are read only when build runs, so all of them must be added before
	 * it is called.
	 */
	public HelpPages build() {
		Map<String, String> pages = new LinkedHashMap<String, String>();
		for (CommandPageAssemblers assembler : assemblers) {
			assembler.assemble(key -> {
				// The first container that holds the key wins, so earlier containers shadow later
				// ones for the same key.
				for (HelpContainer container : containers) {
					Optional<String> text = container.get(key);
					if (text.isPresent()) {
						return text;
					}
				}
				return Optional.empty();
			}, environment, lineSize, pages::put);
		}
		return new HelpPages(pages);
	}
}
