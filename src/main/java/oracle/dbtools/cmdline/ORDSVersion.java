/*
 * Prints the product name and version as one line to the injected stdout Appendable when the
 * version command runs.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides
@Command(
	name = "version",
	description = @TranslatableText(type = CommandMessages.class, id = "VERSION")
)
public class ORDSVersion implements CommandProvider {
	
	private final Appendable console;

	@Inject
	ORDSVersion(@Named("stdout") Appendable console) {
		this.console = console;
	}
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
		// Output is the product name, one space and the version, with the newline appended in a
		// separate call.
		console.append(Version.INSTANCE.getProductName() + " " + Version.INSTANCE.getVersion());
		console.append("\n");			
	}
}
