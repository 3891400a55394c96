package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The resource modules that ship with the program, listed in manifests on the class path: each
 * line of a manifest is the path of the XML of a module; blank lines and lines starting with
 * {@code #} are skipped. There is a manifest of the modules of every request
 * ({@value #MODULES}), of the administration modules ({@value #ADMIN_MODULES}) and of the
 * administration modules of container databases ({@value #CDB_ONLY_ADMIN_MODULES}).
 */
@Provides
@ApplicationScoped
public class StaticManifests {

	/**
	 * Application scoped, so each manifest is read once, at construction, and later class path
	 * changes are not seen.
	 */
	@Inject
	public StaticManifests(Log log) {
		this.modules = read(log, MODULES);
		this.adminModules = read(log, ADMIN_MODULES);
		this.cdbOnlyAdminModules = read(log, CDB_ONLY_ADMIN_MODULES);
	}

	public List<String> adminModules() {
		return adminModules;
	}

	public List<String> cdbOnlyAdminModules() {
		return cdbOnlyAdminModules;
	}

	public List<String> modules() {
		return modules;
	}

	private static List<String> read(Log log, String manifest) {
		List<String> modules = new ArrayList<>();
		try {
			// Every resource of this name on the class path is read. Lines from several archives
			// are concatenated in class loader order, and duplicates are kept.
			Enumeration<URL> manifests = StaticManifests.class.getClassLoader().getResources(manifest);
			while (manifests.hasMoreElements()) {
				URL url = manifests.nextElement();
				try (InputStream in = url.openStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Trimmed first, so an indented "#" line is still a comment. Text after a
						// path on the same line stays part of the path.
						line = line.trim();
						if (!line.isEmpty() && !line.startsWith("#")) {
							modules.add(line);
						}
					}
				}
			}
		} catch (IOException e) {
			// One unreadable manifest stops reading the rest. The paths gathered before the
			// failure are still returned.
			log.severe(e);
		}
		// Never null: a missing manifest gives an empty list.
		return Collections.unmodifiableList(modules);
	}

	static final String ADMIN_MODULES = "META-INF/oracle.dbtools.rest.modules.admin";
	static final String CDB_ONLY_ADMIN_MODULES = "META-INF/oracle.dbtools.rest.modules.cdb";
	static final String MODULES = "META-INF/oracle.dbtools.rest.modules";

	private final List<String> adminModules;
	private final List<String> cdbOnlyAdminModules;
	private final List<String> modules;
}
