package oracle.dbtools.lsp.dictionary;

import java.io.File;

/**
 * Files named by commands in documents, keyed by one URL form.
 */
public class ArboriCatalog {

	/**
	 * The file URL of a path or URL, in the form file:///path: quotes are removed, '\' becomes
	 * '/' and a plain path is made absolute.
	 */
	public static String canonicalFileURL(String fileOrUrl) {
		String s = fileOrUrl.trim();
		// Only a matching pair of quotes is removed. The length check keeps a lone quote
		// character.
		if (1 < s.length() && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
			s = s.substring(1, s.length() - 1);
		}
		s = s.replace('\\', '/');
		if (s.startsWith("file:")) {
			String path = s.substring("file:".length());
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			return "file:///" + path;
		}
		String path = new File(s).getAbsolutePath().replace('\\', '/');
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return "file:///" + path;
	}
}
