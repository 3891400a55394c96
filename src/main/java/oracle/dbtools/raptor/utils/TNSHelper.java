/*
 * Finds the folder holding tnsnames.ora or .tnsnames, parses its connect entries and caches them.
 * getTNSEntries, while holding LOCK, asks getTNSFileContent for a folder. That method probes, in
 * order, the oracle.net.tns_admin property, a pluggable ProvideTnsnamesDir, the user home, /etc
 * off Windows, TNS_ADMIN, the JDBC driver home, ORACLE_HOME and then the Windows registry, and
 * records the probed places in s_paths. When the same folder is chosen again and no file timestamp
 * has changed, NotDirtyException keeps the cached s_entries. Parsing joins lines until parentheses
 * balance, follows IFILE includes and records file timestamps in lastModified.
 */
package oracle.dbtools.raptor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.PlatformUtils;
import oracle.dbtools.common.utils.UtilResources;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.logging.Timer;

public class TNSHelper {
	private static final String TNSNAMES_ORA = "tnsnames.ora"; 
	public static final String ENV_OH = "ORACLE_HOME";
	public static final String ENV_TA = "TNS_ADMIN";
	public static final String ENV_LA = "LDAP_ADMIN";
	// Windows registry root key HKEY_LOCAL_MACHINE
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;
	/**
	 * Maps each tnsnames file path to the modification time seen when it was last read. isDirty
	 * compares against it, and forceDirty replaces it with an empty map.
	 */
	private static Map<String, Long> lastModified = new HashMap<String, Long>();
	private static Object LOCK = new Object();
	private static final String NETWORK_ADMIN_PATH = File.separator + "network" + File.separator + "admin" ;
	public static final String FILE_TNS = NETWORK_ADMIN_PATH + File.separator + "tnsnames.ora";
	/**
	 * Cached, sorted entries returned when the chosen folder is unchanged. getTNSEntries writes it
	 * while holding LOCK, and getTNSFileContent resets it when a reload starts.
	 */
	private static ArrayList<TCPTNSEntry> s_entries = null;
	private static Logger logger = Logger.getLogger("oracle.dbtools.raptor.utils");
	/**
	 * Probed locations from the last lookup, in probe order and keyed by a label. The "Actual" key
	 * holds the folder that was chosen, and getTNSLookupLocations returns this map itself.
	 */
	private static LinkedHashMap<String /* remark */, String /* file path */> s_paths = new LinkedHashMap<String, String>();

	public static LinkedHashMap<String, String> getTNSLookupLocations() {
		return s_paths;
	}

	/**
	 * Force files to be reloaded.
	 */
	public static void forceDirty() {
		// With every recorded timestamp gone, any matching file found on the next lookup counts as
		// changed, so the entries are parsed again.
		lastModified = new HashMap<String, Long>();
	}

	/**
	 * Thrown only by getTNSFileContent to signal that the previously chosen folder is unchanged;
	 * getTNSEntries then keeps its cached list.
	 */
	private static class NotDirtyException extends Exception {
	}

	/**
	 * Matches .tnsnames or tnsnames.ora, ignoring case; the folder argument is not used.
	 */
	private static FilenameFilter filter = new FilenameFilter() {
		public boolean accept(final File unused, final String name) {
			return name.equalsIgnoreCase(".tnsnames") || name.equalsIgnoreCase(TNSNAMES_ORA);
		}
	};

	/**
	 * True only when the folder exists and contains at least one matching file.
	 */
	private static boolean checkForTns(final String dir) {
		logger.fine(UtilResources.getString("TNSHelper.12") + dir);
		boolean ret = false;
		File d = new File(dir);
		if (d.exists() && d.listFiles(filter).length > 0) {
			ret = true;
		}
		return ret;
	}

	private static File getTNSFileContent(final boolean forceRereadTNS) throws IOException, NotDirtyException {
		logger.finest("getTNSFileContent - START");

		String oh = System.getenv().get(ENV_OH); // OracleHome
		String ta = System.getenv().get(ENV_TA); // tns admin loc
		String driverHome = System.getProperty("jdbc.driver.home"); // folder of jdbc driver
		String tnsAdmin = System.getProperty("oracle.net.tns_admin");
		String user = System.getProperty("user.home");
		String dir = null;
		// Read before clearing so the earlier choice can be compared at the end; s_paths is
		// rebuilt on every call.
		String previous = s_paths.get("Actual");
		s_paths.clear();

		// An explicit oracle.net.tns_admin property wins without any check that the folder holds a
		// tnsnames file.
		if (tnsAdmin != null && !tnsAdmin.isEmpty()) {
			s_paths.put("oracle.net.tns_admin", tnsAdmin);
			dir = tnsAdmin;
		}
		ProvideTnsnamesDir pFile = getProvideTnsnamesDir();
		if (pFile != null) {
			File possibleTnsnames = pFile.getTnsnamesDir();
			if (possibleTnsnames != null) {
				try{
					s_paths.put("Third Party Path", possibleTnsnames.getAbsolutePath());
					String checkThePref = possibleTnsnames.getAbsolutePath();
					// The provider's folder is chosen only if nothing was chosen yet and it really
					// contains a tnsnames file.
					if (dir == null && checkForTns(checkThePref)) {
						dir = checkThePref;
					}
				} catch (Throwable e) {
					// provider failed; fall back to the other locations
					dir = null;
				}
			}
		}
		
		// From here on, most candidates are recorded in s_paths even when an earlier one already
		// won, so s_paths lists the places probed while dir keeps the first hit.
		s_paths.put("USER Home dir", user);
		if (dir == null && checkForTns(user)) {
			dir = user;
		}

		final boolean isWindows = PlatformUtils.isWindows();
		// /etc is probed only off Windows, and it is recorded in s_paths only when it is chosen.
		if (!isWindows && dir == null && checkForTns("/etc")) {
			s_paths.put("/etc", "/etc");
			dir = "/etc";
		}

		if (ta != null) { // TNS_ADMIN
			s_paths.put(ENV_TA, ta);
			if (dir == null && checkForTns(ta)) {
				dir = ta;
			}
		}

		// The driver home and ORACLE_HOME are probed in their network/admin subfolder; for
		// example, a home of /opt/oh is checked as /opt/oh/network/admin on Unix.
		final String filePath = NETWORK_ADMIN_PATH; // "\network\admin"
		if (driverHome != null) {
			s_paths.put("Driver path", driverHome + filePath);
			if (dir == null && checkForTns(driverHome + filePath)) {
				dir = driverHome + filePath;
			}
		}

		if (oh != null) { // ORACLE_HOME
			s_paths.put(ENV_OH, oh + filePath);
			if (dir == null && checkForTns(oh + filePath)) {
				dir = oh + filePath;
			}
		}

		// Windows-only registry fallback: the first SOFTWARE\ORACLE subkey that has an
		// ORACLE_HOME_KEY value supplies that home key and its TNS_ADMIN value.
		if (dir == null && isWindows) {
			oh = null;
			String tnsKey = null;
			logger.fine(UtilResources.getString("TNSHelper.20"));
			final String key = "SOFTWARE\\ORACLE";
			try {
				final List<String> oracle_keys = WindowsUtility.readStringSubKeys(
						HKEY_LOCAL_MACHINE, key);
				
				String homeKey = null;
				for (final String oracle_key: oracle_keys) {
					final String temp = key + "\\" + oracle_key;
					homeKey = WindowsUtility.readString(HKEY_LOCAL_MACHINE,
										temp,
										"ORACLE_HOME_KEY");
					if (homeKey != null) {
						logger.fine(UtilResources.getString("TNSHelper.24") + homeKey);
						tnsKey = WindowsUtility.readString(HKEY_LOCAL_MACHINE,
																	temp,
																	"TNS_ADMIN");
						logger.fine(UtilResources.getString("TNSHelper.26") + tnsKey);
						break;
					}
				}

				// The home key names another registry key, whose ORACLE_HOME value is the install
				// folder.
				if (homeKey != null) {
					oh = WindowsUtility.readString(HKEY_LOCAL_MACHINE, homeKey, ENV_OH); // OracleHome
					logger.fine(UtilResources.getString("TNSHelper.29")+ oh);
				}
			} catch (final Exception e) {
				logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
			}

			// The registry home is used, without a tnsnames check, only when the same subkey gave
			// no TNS_ADMIN value; otherwise the registry TNS_ADMIN value is used.
			if (oh != null && tnsKey == null) {
				s_paths.put(ENV_OH, oh + filePath);

				dir = oh + filePath;
			}
			if (dir == null && tnsKey != null) {
				s_paths.put(ENV_TA, tnsKey);
				dir = tnsKey;
			}
		}

		// When no location is found, the caller gets null and keeps its current entries.
		if (dir == null) {
			return null;
		}
		// If the choice and all timestamps are unchanged, the choice is recorded again and the
		// caller is told that its cached entries are still valid.
		if (dir == previous && !isDirty(dir)) {
			s_paths.put("Actual", dir);
			throw new NotDirtyException();
		}
		// A reload is starting, so the cache becomes an empty list, which getTNSEntries refills
		// after parsing.
		s_entries = new ArrayList<TCPTNSEntry>();

		logger.finest("getTNSFileContent - END");

		s_paths.put("Actual", dir);
		return new File(dir);
	}

	/**
	 * Holder idiom: the static initializer runs once, on the first getOracleHome call, so the
	 * environment and the registry are read only once and later changes are not seen.
	 */
	private static class OracleHomeHolder {
		private static final String OH;

		static {
			// first check for ORACLE_HOME
			String oh = System.getenv().get(ENV_OH);
			// next, for Windows only, check the Oracle Home registry key

			if (oh == null && PlatformUtils.isWindows()) {
				final String key = "SOFTWARE\\ORACLE";
				try {
					// Get list of existing Oracle Keys in SOFTWARE\ORACLE
					final List<String> oracle_keys = WindowsUtility.readStringSubKeys(HKEY_LOCAL_MACHINE, key);

					// Unlike the lookup in getTNSFileContent, this loop keeps scanning subkeys
					// until one yields a non-null ORACLE_HOME.
					String homeKey = null;
					if (oracle_keys != null && !oracle_keys.isEmpty()) {
						for (final String oracle_key: oracle_keys)  {
							final String temp = key + "\\" + oracle_key;
							homeKey = WindowsUtility.readString(HKEY_LOCAL_MACHINE, temp,
									"ORACLE_HOME_KEY");
							logger.fine(UtilResources.getString("TNSHelper.24")
									+ temp + ": " + homeKey);
							if (homeKey != null) {
								oh = WindowsUtility.readString(HKEY_LOCAL_MACHINE, homeKey,
										"ORACLE_HOME");
								logger.fine(UtilResources.getString("TNSHelper.29") + oh);
								if (oh != null) {
									break;
								}	
							}
						}
					}
				} catch (final Exception e) {
					logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
				}
			}
			OH = oh;
		}

		private static String getOracleHome() {
			return OH;
		}
	}

	public static String getOracleHome() {
		return OracleHomeHolder.getOracleHome();
	}

	public static boolean isDirty(final String dir) {
		return isDirty(new File(dir));
	}

	/**
	 * True as soon as a matching file is missing from lastModified or has a different timestamp. A
	 * known, unchanged match that is itself a directory is checked recursively.
	 */
	private static boolean isDirty(final File d) {
		boolean ret = false;
		for (File f: d.listFiles(filter)) {
			if (lastModified.get(f.toString()) == null || !(lastModified.get(f.toString()).longValue() == f.lastModified())) {
				ret = true;
			} else if (f.isDirectory()) {
				ret = isDirty(f);
			}
			if (ret) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Records the current modification time of each matching file directly in dir, so isDirty on
	 * that folder stays false until a file changes.
	 */
	public static void updateTimeStamps(final String dir) {
		File d = new File(dir);
		for (File f: d.listFiles(filter)) {
			lastModified.put(f.toString(), new Long(f.lastModified()));
		}
	}

	/**
	 * Case-insensitive alias lookup that goes through getTNSEntries, so the cache may be refreshed
	 * first; returns null when no alias matches.
	 */
	public static TCPTNSEntry getEntry(final String name) {
		ArrayList<TCPTNSEntry> entries = getTNSEntries();
		for (TCPTNSEntry entry: entries) {
			if (entry.getName().equalsIgnoreCase(name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * A folder contributes every matching file in it and then has its timestamps recorded. A
	 * single file is parsed, and its parent folder's timestamps are recorded. A null or missing
	 * path gives an empty list.
	 */
	private static ArrayList<TCPTNSEntry> getTNSEntries(File fileContent) throws IOException {
		logger.finest("getTNSItems - START");
		ArrayList<TCPTNSEntry> result = new ArrayList<TCPTNSEntry>();
		if (fileContent != null && fileContent.exists() && fileContent.isDirectory()) {
			for(File f : fileContent.listFiles(filter)){
				result.addAll(getTNSEntries(f));
			}
			updateTimeStamps(fileContent.toString());
		} else if (fileContent != null && fileContent.exists()) {
			List<TCPTNSEntry> lstItems = parseTnsFile(fileContent);
			updateTimeStamps(fileContent.getParent());
			result.addAll(lstItems);
		}
		return result;
	}

	/**
	 * Reads with the platform default charset and passes the file's folder, so relative IFILE
	 * paths resolve next to this file.
	 */
	public static List<TCPTNSEntry> parseTnsFile(File fileContent)	throws FileNotFoundException, IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(fileContent))) {
			logger.finest("getTNSItems - OPEN: " + fileContent.getPath());
			List result = parseTnsFile(r, fileContent.getParentFile());
			logger.finest("getTNSItems - CLOSE: " + fileContent.getPath());
			return result;
		}
	}

	/**
	 * Without a folder, IFILE paths are resolved only as given.
	 */
	public static List<TCPTNSEntry> parseTnsFile(Reader is) throws IOException {
		return parseTnsFile(is, null);
	}
	/**
	 * Lines are appended, with no separator, until the brackets after the first '=' balance; the
	 * text before '=' is the alias list and the rest is the descriptor. For example, "A, B =
	 * (DESCRIPTION=" then " (ADDRESS=x))" gives count 1, then 0, producing A and B with descriptor
	 * "(DESCRIPTION= (ADDRESS=x))".
	 */
	public static List<TCPTNSEntry> parseTnsFile(Reader is, File workingDir) throws IOException {
		List<TCPTNSEntry> lstItems = new ArrayList<TCPTNSEntry>();

		try (BufferedReader in = new BufferedReader(is)) {
			String buffer = null;
			int  bracketCount = 0;
			StringBuilder currentEntry = new StringBuilder();
			TCPTNSEntry entry = null;
			String name = null;
			String desc = null;

			while ((buffer = in.readLine()) != null) {
				// Skip '#'
				if (buffer.indexOf("#") > 0){
					buffer = buffer.substring(0, buffer.indexOf("#"));
				}
				// Text after a '#' further along the line was cut off above; a line whose first
				// character is '#' is skipped entirely here.
				if (buffer.indexOf('#') != 0){
					// track the balance of open and close brackets
					for(int i = 0; i < buffer.length(); i ++){
						if(buffer.charAt(i) == '('){
							bracketCount++;
						} else if(buffer.charAt(i) == ')'){
							bracketCount--;
						}
					}
					currentEntry.append(buffer);
					// Check for matching brackets
					if(currentEntry.indexOf("=") > 0){
						// Counts the brackets in the part before '=', so that they can be
						// discounted from the running total.
						String maybeName = currentEntry.substring(0,currentEntry.indexOf("=")).trim();
						int binName = 0;
						for(int i = 0; i < maybeName.length(); i ++){
							if(maybeName.charAt(i) == '('){
								binName++;
							} else if(maybeName.charAt(i) == ')'){
								binName--;
							}
						}
						// Equal counts mean the descriptor's own brackets have balanced, so the
						// entry is complete.
						if (bracketCount == binName) {
							try {
								name = currentEntry.substring(0,currentEntry.indexOf("=")).trim();
								desc = currentEntry.substring(currentEntry.indexOf("=") + 1).trim();
								// check for IFILE
								if(name.trim().toLowerCase().equals("ifile")){
									// An IFILE line includes another file, tried first relative to
									// the current file's folder and then as given; its entries are
									// inserted at this position in the list.
									try {
										// a file read from a stream has no folder: the path is taken as it is
										String cwd = workingDir == null ? "" : workingDir.getPath()+File.separator;
										File iFile = new File(cwd+desc);
										if(!iFile.exists()){
											// assume path is full path
											iFile = new File(desc);
										}
										if(iFile.exists()){
											lstItems.addAll(getTNSEntries(iFile));
										} else {
											logger.severe(UtilResources.getString("TNSHelper.38") + desc);
										}
									} catch (Exception e) {
										// unable to open ifile so ignore
									}
									currentEntry.setLength(0);
									continue;
								}
								// only record entries that have both a name and a descriptor
								if (name.length() > 0 && (desc.trim().length() > 0)) {
									// A comma-separated alias list gives one entry per non-blank
									// name, all sharing the descriptor.
									for (String singleName : name.split(",")) {
										if (singleName != null) {
											singleName = singleName.trim();
											if(singleName.length()==0){
												continue;
											}
											TCPTNSEntry aliasedAlias = null;
											// If the descriptor is just the name of an earlier
											// alias, the new alias copies that entry's descriptor;
											// the loop does not stop, so the last match wins.
											for(TCPTNSEntry tns : lstItems) {
												if(tns.getName().equalsIgnoreCase(desc)){
													aliasedAlias = tns;
												}
											}
											if(aliasedAlias!=null) {
												entry = new TCPTNSEntry(singleName, aliasedAlias.getDescriptor());
											} else {
												entry = new TCPTNSEntry(singleName, desc);
											}
											
											lstItems.add(entry);
											logger.fine(UtilResources.getString("TNSHelper.39") + singleName);
										}
									}
									// Only a completed entry clears the buffer; one with an empty
									// name or descriptor keeps gathering lines.
									currentEntry.setLength(0);
									bracketCount = 0;
								} 
							} catch (Exception e) {
								// ignore broken syntax
							}
						}
					}
				}
			}
			in.close();
		}
		logger.finest("getTNSItems - END");
		return lstItems;
	}

	/**
	 * Lookup and parsing run while holding LOCK. Returns the fresh parse when a folder was chosen
	 * and read again; otherwise it returns the cached list. Any exception, including
	 * NotDirtyException, falls back to the cache.
	 */
	public static ArrayList<TCPTNSEntry> getTNSEntries() {
		synchronized (LOCK) {
			logger.finest("getTNSEntries - START");
			Timer timer = new Timer();
			timer.start();
			if (s_entries == null) {
				s_entries = new ArrayList<TCPTNSEntry>();
			}
			ArrayList<TCPTNSEntry> ret = s_entries;
			try {
				File contents = getTNSFileContent(false);
				if (contents != null) {
					logger.fine(UtilResources.getString("TNSHelper.43")	+ contents.toString());
					ret = getTNSEntries(contents);
				}
			} catch (Exception e3) {
			}
			Comparator<TCPTNSEntry> comp = new Comparator<TCPTNSEntry>() {
				public int compare(TCPTNSEntry e1, TCPTNSEntry e2) {
					Collator c = Collator.getInstance();
					return c.compare(e1.toString(), e2.toString());
				}
			};
			// Both fresh and cached lists are sorted by their toString text, using the default
			// locale's Collator.
			Collections.sort(ret, comp);
			logger.finest("Finished Parsing TNS in"	+ timer.durationInSecs());
			logger.finest("getTNSEntries - END");

			// After a reparse, s_entries is the empty list created in getTNSFileContent, so the
			// parsed entries are copied into it; the cache and the returned list are then separate
			// lists with the same items.
			if (s_entries != ret) {
				s_entries.addAll(ret);	
			}
			
			return ret;
		}
	}

	/**
	 * Optional hook supplying an extra candidate folder, probed right after oracle.net.tns_admin;
	 * null means there is none.
	 */
	public static ProvideTnsnamesDir getProvideTnsnamesDir() {
		return getProvideTnsnamesDir;
	}

	public static void setProvideTnsnamesDir(ProvideTnsnamesDir gettnsnamesDir) {
		TNSHelper.getProvideTnsnamesDir = gettnsnamesDir;
	}

	private static ProvideTnsnamesDir getProvideTnsnamesDir = null;

	/**
	 * Logs the environment and the entries found; the output shows only when the logger has FINE
	 * enabled.
	 */
	public static void main(String[] args) throws Exception {
		logger.fine("OH=" + System.getenv("ORACLE_HOME"));
		logger.fine("TA=" + System.getenv("TNS_ADMIN"));
		ArrayList<TCPTNSEntry> entries = TNSHelper.getTNSEntries();
		for (TCPTNSEntry entry : entries) {
			logger.fine(entry.toString());
		}
		System.exit(0);
	}

	/**
	 * Uses the oracle.net.tns_admin property if it is set, else the value under the last key of
	 * s_paths, which is "Actual" when a folder was chosen. If that folder exists, tnsnames.ora is
	 * appended to it; otherwise the raw property value, possibly null, is returned.
	 */
	public static String getTnsnamesFile(){
		// invoke this to require that the location of tnsnames is populated
		getTNSEntries();
		
		ArrayList<String> usedLocations = new ArrayList<String>();
		TNSNames tnsNames = null;
		String tnsAdminLocation = System.getProperty("oracle.net.tns_admin");
		if (tnsAdminLocation != null && tnsAdminLocation.length()>0) {
			usedLocations.add(tnsAdminLocation);
		} else {
			Iterator<String> it = TNSHelper.getTNSLookupLocations().keySet().iterator();	
			while(it.hasNext()) {
				String key = it.next();
				// Only the value under the last key is kept.
				if (!it.hasNext()){
					usedLocations.add(TNSHelper.getTNSLookupLocations().get(key));
				}
			}
		}
		if (!usedLocations.isEmpty()) {
			URL url = FileUtils.getFile(null, usedLocations.get(0), false);
			File f = new File(url.getFile());
			if (f.exists()) {
				tnsAdminLocation = usedLocations.get(0)+File.separator+TNSNAMES_ORA;
			}
		} 
		return tnsAdminLocation;
	}
	/**
	 * Same lookup as getTnsnamesFile, but it returns the folder itself without the file name.
	 */
	public static String getTnsnamesDir(){
		// invoke this to require that the location of tnsnames is populated
		getTNSEntries();
		ArrayList<String> usedLocations = new ArrayList<String>();
		String tnsAdminLocation = System.getProperty("oracle.net.tns_admin");
		if (tnsAdminLocation != null && tnsAdminLocation.length()>0) {
			usedLocations.add(tnsAdminLocation);
		} else {
			Iterator<String> it = TNSHelper.getTNSLookupLocations().keySet().iterator();	
			while(it.hasNext()) {
				String key = it.next();
				if (!it.hasNext()){
					usedLocations.add(TNSHelper.getTNSLookupLocations().get(key));
				}
			}
		}
		if (!usedLocations.isEmpty()) {
			URL url = FileUtils.getFile(null, usedLocations.get(0), false);
			File f = new File(url.getFile());
			if (f.exists()) {
				tnsAdminLocation = usedLocations.get(0);
			}
		} 
		return tnsAdminLocation;
	}
}
