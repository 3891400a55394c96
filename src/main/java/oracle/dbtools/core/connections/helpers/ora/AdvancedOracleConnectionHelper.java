/*
 * Resolves the connect specification for advanced Oracle connections. It takes the
 * "connectionString" property, or failing that the part of the "url" property after its first '@',
 * and turns it into a JDBC URL. For listing, it adds to the base display entries. When the spec
 * looks like a bare TNS alias, it also adds the tnsnames.ora file found in the connection
 * directory and the descriptor that file holds for the alias.
 */
package oracle.dbtools.core.connections.helpers.ora;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.dbtools.core.connections.helpers.ConnectionHelper;
import oracle.dbtools.core.connections.helpers.ConnectionHelperContext;
import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Connection helper to support advanced connection configurations.
 * 
 *
 */
public class AdvancedOracleConnectionHelper extends BaseOracleConnectionHelper {

	// --
	// -- This defines a default JDBC connect string, a TNS descriptor, less any
	// port information
	// -- that is contained by the configuration.
	public static final String TNS_URL_FORMAT = "jdbc:oracle:{0}:@{1}";

	/**
	 * This label precedes the "alias = descriptor" text in the listing.
	 */
	public static final String TNS_DESCRIPTOR = "TNS Descriptor";

	/**
	 * Initializes the helper instance.
	 * 
	 * @param ctx the data to pull from
	 */
	AdvancedOracleConnectionHelper(ConnectionHelperContext ctx) {
		super(ctx);
	}

	@Override
	public String getConnectionSpec() {
		// "connectionString" takes precedence; "url" is consulted only when it is absent.
		String spec = getDbtoolsProperty(definition, "connectionString");
		if (spec == null) {
			String url = getDbtoolsProperty(definition, "url");
			if (url != null) {
				int idx = url.indexOf('@');
				// For example, "jdbc:oracle:thin:@myhost:1521/svc" yields "myhost:1521/svc". A url
				// without '@' is used whole.
				spec = idx >= 0 ? url.substring(idx + 1) : url;
			}
		}
		return spec;
	}

	@Override
	public String getURL() {
		String spec = getConnectionSpec();
		// A spec that already starts with "jdbc" is returned unchanged. Otherwise driver "thin"
		// and spec "MYDB" give "jdbc:oracle:thin:@MYDB", and a null spec is formatted as the text
		// "null".
		return spec != null && spec.startsWith("jdbc") ? spec
				: MessageFormat.format(TNS_URL_FORMAT, getDriverType(), spec);
	}

	@Override
	public Collection<ConnectionHelper.DisplayEntry> getDisplayProperties() {
		Collection<ConnectionHelper.DisplayEntry> props = super.getDisplayProperties();

		definition.getConnectionDirectory();
		try {
			String tnsName = getConnectionSpec();
			// Specs containing ':' or '/', such as EZConnect strings, fail the alias check, so no
			// tnsnames.ora lookup happens for them.
			if (AdvancedOracleConnectionHelper.isPossibleTNS(tnsName)) {
				Path tns = getTNSFile();
				if (tns != null) {
					props.add(createDisplayEntry("tnsnames.ora".toUpperCase(), tns.toString()));
					TNSEntry entry = getTNSEntry(tnsName, tns);
					if (entry != null) {
						props.add(createDisplayEntry(TNS_DESCRIPTOR, tnsName + " = " + entry.getConnectionDescriptor()));
					}
				}
			}
		} catch (IOException e) {
			// On a read error the base entries, plus any TNS entry added before the failure, are
			// still returned.
			logger.logError("error processing tnsnames.ora file", e);
		}
		return props;
	}

	private Path getTNSFile() throws IOException {
		try (Stream<Path> s = Files.list(definition.getConnectionDirectory())) {
			// The file name is matched case-insensitively. If several names match, the first in
			// the listing's order wins. The stream is closed so the directory handle is released.
			return s.filter(AdvancedOracleConnectionHelper::matchesTNS).findFirst().orElse(null);
		}

	}

	private TNSEntry getTNSEntry(String tnsName, Path tnsfile) throws IOException {
		tnsfile.getParent();
		try (InputStream is = Files.newInputStream(tnsfile)) {
			// The whole file is parsed on every call; nothing is cached between listings.
			TNSNames tnsNames = TNSNames.read(is);
			return tnsNames.getTNSEntry(tnsName);
		}
	}

	@Override
	public void configureDataSource(OracleDataSource datasource) throws SQLException {
		super.configureDataSource(datasource);
	}

	private static boolean isPossibleTNS(String spec) {
		// The pattern accepts only letters, digits, dots and underscores.
		return spec != null && Pattern.matches("^[a-zA-Z0-9._]*$", spec);
	}

	private static boolean matchesTNS(Path p) {
		String fname = p.getFileName().toString();
		return "tnsnames.ora".equalsIgnoreCase(fname);
	}

}
