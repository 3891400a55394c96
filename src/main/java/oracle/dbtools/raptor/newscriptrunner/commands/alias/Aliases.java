/*
 * Keeps one registry of aliases keyed by name. The first getInstance call fills it in order:
 * bundled alias XML files, metrics files and report files, all marked predefined, and then the
 * user file under getBase(). add replaces any alias with the same name, and drop refuses to remove
 * predefined ones. save writes only the non-predefined aliases and rotates up to three backups of
 * the previous file. load merges aliases from a file or URL without replacing predefined entries
 * or entries in a predefined group.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.PlatformUtils;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Query;

public class Aliases {

	public final static String CONFIGFILE = File.separator + "aliases.xml";
	public final static String CONFIGBACK = File.separator + "aliases.xml~";

	private static final String DEFAULT_ALIASES = "META-INF/aliases/";
	private static final String DEFAULT_METRICS = "oracle/dbtools/raptor/metrics/";
	private static final String DEFAULT_REPORTS = "META-INF/reports/oracle/";

	private final static String EXTENSION = "xml";

	/**
	 * The directory is ~/.sqlcl, or %APPDATA%\sqlcl on Windows. On Windows it is null when APPDATA
	 * is unset.
	 */
	public static String getBase() {
		String storage = System.getProperty("user.home") + File.separator + ".sqlcl";
		if (PlatformUtils.isWindows()) {
			if (System.getenv("APPDATA") != null) {
				storage = System.getenv("APPDATA") + File.separator + "sqlcl";
			} else {
				storage = null;
			}
		}
		return storage;
	}

	private HashMap<String, Alias> aliases = new HashMap<String, Alias>();

	private static Aliases _INSTANCE;

	/**
	 * The load order matters. Bundled files override each other by name through add, and user
	 * aliases loaded last cannot replace any predefined name.
	 */
	public static Aliases getInstance() {
		if (_INSTANCE == null) {
			_INSTANCE = new Aliases();
			_INSTANCE.load_default();
			_INSTANCE.load_metrics();
			_INSTANCE.load_reports();
			_INSTANCE.load_userdefined();
		}
		return _INSTANCE;
	}

	private Aliases() {

	}

	private void load_default() {
		List<Path> paths = FileUtils.getFilesInPackage(DEFAULT_ALIASES, EXTENSION);
		AliasParser parser = new AliasParser();
		// The try wraps the whole loop, so one failing file skips the remaining files in this
		// package; the error is only logged.
		try {
			for (Path p : paths) {
				ArrayList<Alias> aliases = parser.processXML(p.toUri().toURL());
				aliases.forEach(alias -> alias.setPredefined());
				add(aliases);
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage());
		}
	}

	private void load_metrics() {
		MetricsParser mp = new MetricsParser();
		List<Path> paths = FileUtils.getFilesInPackage(DEFAULT_METRICS, EXTENSION);
		try {
			for (Path p : paths) {
				ArrayList<Alias> aliases = mp.processXML(p.toUri().toURL());
				aliases.forEach(alias -> alias.setPredefined());
				add(aliases);
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage());
		}
	}

	private void load_reports() {
		ReportsParser rp = new ReportsParser();
		List<Path> paths = FileUtils.getFilesInPackage(DEFAULT_REPORTS, EXTENSION);
		try {
			for (Path p : paths) {
				ArrayList<Alias> aliases = rp.processXML(p.toUri().toURL());
				aliases.forEach(alias -> alias.setPredefined());
				add(aliases);
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage());
		}
	}

	private String load_userdefined() {
		return load(null);
	}

	public void add(List<Alias> aliasList) {
		if (aliasList != null && aliasList.size() > 0) {
			for (Alias alias : aliasList) {
				add(alias);
			}
		}
	}

	/**
	 * Removing before putting gives the same result as a plain put: the newest alias with a name
	 * wins.
	 */
	public void add(Alias alias) {
		if (aliases.containsKey(alias.getName())) {
			aliases.remove(alias.getName());
		}
		aliases.put(alias.getName(), alias);
	}

	public void add(String name, String query, String desc, boolean nullDefaults, String group, List<Bind> binds) {
		Query q = new Query();
		q.setSql(query);
		q.setBinds(binds);
		// Aliases created here get a minimum database version of 8.
		q.setMinversion(new Version("8"));
		Alias alias = new Alias(name, q, desc, group, nullDefaults);
		add(alias);
	}

	/**
	 * Returns one of three messages: predefined and kept, dropped, or not found.
	 */
	public String drop(String name) {
		if (aliases.containsKey(name)) {
			if (aliases.get(name).isPredefined()) {
				return MessageFormat.format(Messages.getString("Aliases.9"), name);
			} else {
				aliases.remove(name);
				return MessageFormat.format(Messages.getString("Aliases.0"), name);
			}
		} else {
			return MessageFormat.format(Messages.getString("Aliases.1"), name);
		}
	}

	/**
	 * Returns a new sorted list of names, so changing it does not affect the registry.
	 */
	public ArrayList<String> getAliases() {
		ArrayList<String> list = new ArrayList<String>();
		for (String alias : aliases.keySet()) {
			list.add(alias);
		}
		Collections.sort(list);
		return list;
	}

	public boolean contains(String key) {
		if (aliases.containsKey(key)) {
			return true;
		}
		return false;
	}

	public Alias get(String key) {
		return aliases.get(key);
	}

	public String save() {
		return save(null);
	}

	public String save(String filename) {
		String base = Aliases.getBase();
		if (base != null) {
			new File(base).mkdirs();
		}

		File file = null;
		// ".xml" is added when the part after the last '/' has no dot. For example, "/tmp/my"
		// becomes "/tmp/my.xml" and "my" becomes "my.xml", while "a.sql" is kept. Only forward
		// slashes are checked.
		if (filename != null) {
			if (filename.lastIndexOf('/') > -1) {
				if (!filename.substring(filename.lastIndexOf('/')).contains(".")) {
					filename = filename + ".xml";
				}
			} else {
				if (!filename.contains(".")) {
					filename = filename + ".xml";
				}
			}
			file = new File(filename);
		} else {
			filename = base + CONFIGFILE;
			file = new File(filename);
		}

		ArrayList<Alias> aliasesAL = new ArrayList<Alias>();
		AliasParser parser = new AliasParser();
		try {
			Iterator<Map.Entry<String, Alias>> it = aliases.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Alias> entry = it.next();
				Alias al = entry.getValue();
				// Predefined aliases are left out because they are reloaded from bundled resources
				// at startup.
				if (!al.isPredefined()) {
					aliasesAL.add(al);
				}
			}

			// Without a base directory nothing is written, even when an explicit file name was
			// given.
			if (base == null) {
				return Messages.getString("Aliases.8");
			}

			// try and keep three copies of aliases file for backup. aliases.xml.bak_1,aliases.xml.bak_2,aliases.xml.bak_3
			if (file.exists()) {
				try {
					int suffix = 1;
					boolean found = false;

					String filenamebak = filename + ".bak_";
					while (!found) {
						File findme = new File(filenamebak + suffix);
						if (!findme.exists() || suffix >= 3) {
							Files.deleteIfExists(Paths.get(filenamebak + suffix));
							found = true;
						} else {
							suffix++;
						}
					}
					if (file.exists()) {
						Files.move(Paths.get(filename), Paths.get(filenamebak + suffix), StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (Exception e) {
					return MessageFormat.format(Messages.getString("Aliases.11"), filename, filename + ".bak", e.getMessage());
				}
			}

			if (base != null) {
				// putXML writes the collected user aliases to the target file.
				parser.putXML(new File(filename), aliasesAL);
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage());
		}
		// The success message is returned even when an exception was caught and logged above.
		return MessageFormat.format(Messages.getString("Aliases.13"), filename);
	}

	public String load() {
		return load(null);
	}

	// load aliases.xml
	public String load(String filename) {
		File file = null;
		URLConnection uc = null;

		try {
			if (filename != null) {
				if (filename.lastIndexOf('/') > -1) {
					if (!filename.substring(filename.lastIndexOf('/')).contains(".")) {
						filename = filename + ".xml";
					}
				} else {
					if (!filename.contains(".")) {
						filename = filename + ".xml";
					}
				}
				if (startsWithHttpOrFtp(filename) && haveIBytes(filename)) {
					uc = new URL(filename.replaceAll("\\\\", "/")).openConnection();
				} else {
					file = new File(filename);
					if (file.exists()) {
						uc = file.toURI().toURL().openConnection();
					}
				}

			} else {
				String base = Aliases.getBase();
				if (base == null) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, Messages.getString("Aliases.14"));
				}
				filename = base + CONFIGFILE;
				file = new File(filename);
				if (file.exists()) {
					uc = file.toURI().toURL().openConnection();
				}
			}

		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

		if (uc != null) {
			try {
				AliasParser parser = new AliasParser();
				if (uc.getInputStream() == null) {
					return "";
				}
				ArrayList<Alias> filealiases = parser.processXML(uc.getInputStream());

				Iterator<Alias> it = filealiases.iterator();
				while (it.hasNext()) {
					Alias alias = it.next();
					Alias existing = aliases.get(alias.getName());
					// A loaded alias is added when the name is new. It replaces an existing entry
					// only when that entry is neither predefined nor in a predefined group.
					if (!(existing != null && (existing.isPredefined() || Alias.isPredefinedGroup(existing.getGroup())))) {
						aliases.put(alias.getName(), alias);
					}

				}
				return Messages.getString("Aliases.15");
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getLocalizedMessage());
			}
		} else {
			return MessageFormat.format(Messages.getString("Aliases.16"), filename);
		}
		// Reached only after a parse or read exception, which has already been logged as a
		// warning.
		return "";
	}

	/**
	 * Returns true when a ':' sits at index 2 or later and the text before it ends with "file" and
	 * contains no slash or backslash. For example, "file:/x" gives the stub "file" and returns
	 * true. "c:\file" has its colon at index 1 and returns false.
	 */
	static boolean containsFile(String inFile) {
		// must have lowered the case of inFile
		boolean retVal = false;
		if (inFile.indexOf(":") > 1) {
			String stub = inFile.substring(0, inFile.indexOf(":"));
			if (stub.endsWith("file")) {
				if(stub.indexOf("/")==-1 && stub.indexOf("\\")== -1){
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns true only for a URL-like name that contains a backslash and yields at least one byte
	 * when read. Any exception gives false, and the stream is closed in finally.
	 */
	boolean haveIBytesRaw(String base) {
		if (!startsWithHttpOrFtp(base)) {
			return false;
		}
		InputStream is = null;
		URLConnection connection = null;
		try {
			String lower = base.toLowerCase();
			if (containsFile(lower)) {
				base = base.substring(lower.indexOf("file:"));
			}

			if (base.indexOf("\\") == -1) {
				return false;
			}
			base.replace("/", "\\");
			connection = new URL(base).openConnection();
			is = connection.getInputStream();
			if (is.read() == -1) {
				return false;
			} else {
				return true;
			}
		} catch (MalformedURLException e1) {
			return false;
		} catch (IOException e1) {
			return false;
		} catch (Exception e2) {
			return false;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Drops any text before "file:", turns backslashes into forward slashes and reads one byte to
	 * confirm the source has content. For example, "myfile:c:\a" becomes "file:c:/a". Any
	 * exception gives false, and the stream is always closed.
	 */
	static boolean haveIBytes(String base) {
		if (!startsWithHttpOrFtp(base)) {
			return false;
		}
		InputStream is = null;
		URLConnection connection = null;
		try {
			String lower = base.toLowerCase();
			if (containsFile(lower)) {
				base = base.substring(lower.indexOf("file:"));
			}
			connection = new URL(base.replaceAll("\\\\", "/")).openConnection();
			is = connection.getInputStream();
			if (is.read() == -1) {
				return false;
			} else {
				return true;
			}
		} catch (MalformedURLException e1) {
			return false;
		} catch (IOException e1) {
			return false;
		} catch (Exception e2) {
			return false;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Both slash styles are accepted after http, https and ftp, along with any file: form that
	 * containsFile recognizes.
	 */
	static boolean startsWithHttpOrFtp(String base) {
		if (base == null) {
			return false;
		}
		String lower = base.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("http:\\\\") || lower.startsWith("https://") || lower.startsWith("https:\\\\") || containsFile(lower) || lower.startsWith("ftp:\\\\") || lower.startsWith("ftp://")) {
			return true;
		}
		return false;
	}

}
