package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Where the login scripts are, for CONNECT: the user's login.sql is looked for in the current
 * folder and then in the folders of SQLPATH; the site's glogin.sql in sqlplus/admin under
 * ORACLE_HOME.
 */
public class ShowLogin {

	/**
	 * The existing files of the name, in the order they are looked for: the user's folders when
	 * user is true, else the site folder.
	 */
	public static ArrayList<String> getLocations(ScriptRunnerContext ctx, String fileName, boolean user) {
		// The order of folders here is the order of the result. For the user's script that is the
		// current folder first, then the SQLPATH entries left to right.
		List<String> folders = new ArrayList<String>();
		if (user) {
			Object cd = ctx.getProperty(ScriptRunnerContext.CDPATH);
			// The folder set by CD wins over the process working folder.
			folders.add(cd != null ? cd.toString() : System.getProperty("user.dir"));
			String sqlPath = System.getenv("SQLPATH");
			if (sqlPath != null) {
				// File.pathSeparator is ';' on Windows and ':' elsewhere. Empty entries, such as
				// those from "a::b" or a trailing separator, are skipped.
				for (String folder : sqlPath.split(File.pathSeparator)) {
					if (!folder.isEmpty()) {
						folders.add(folder);
					}
				}
			}
		} else {
			// Without ORACLE_HOME the site list is always empty.
			String oracleHome = System.getenv("ORACLE_HOME");
			if (oracleHome != null) {
				folders.add(oracleHome + File.separator + "sqlplus" + File.separator + "admin");
			}
		}
		ArrayList<String> locations = new ArrayList<String>();
		for (String folder : folders) {
			File file = new File(folder, fileName);
			// Only existing regular files are kept. A folder reached twice, such as the current
			// folder also listed in SQLPATH, yields its file once.
			if (file.isFile() && !locations.contains(file.getAbsolutePath())) {
				locations.add(file.getAbsolutePath());
			}
		}
		return locations;
	}

	/**
	 * Null or an empty list gives null.
	 */
	public static String firstOrNull(List<String> locations) {
		return locations == null || locations.isEmpty() ? null : locations.get(0);
	}
}
