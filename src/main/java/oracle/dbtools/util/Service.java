/*
 * A static facade: each method passes its arguments unchanged to the method of the same name on
 * oracle.arbori.util.Service and returns that method's result. So results and exceptions are
 * exactly those of that class, and no method here adds checks or state.
 */
package oracle.dbtools.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * File reading, packed int pairs and object name helpers for the dbtools code. The work is done
 * by {@link oracle.arbori.util.Service}.
 */
public class Service {

	/**
	 * Packs two ints into one long. lX and lY take a long and return an int, and all three keep
	 * the exact signatures of the methods they call.
	 */
	public static long lPair(final int x, final int y) {
		return oracle.arbori.util.Service.lPair(x, y);
	}

	public static int lX(final long pair) {
		return oracle.arbori.util.Service.lX(pair);
	}

	public static int lY(final long pair) {
		return oracle.arbori.util.Service.lY(pair);
	}

	/**
	 * The three readFile overloads differ only in the source they are given: a file name, a class
	 * with a name, or an open stream.
	 */
	public static String readFile(final String fileName) throws IOException {
		return oracle.arbori.util.Service.readFile(fileName);
	}

	public static String readFile(final Class<?> c, final String file) throws IOException {
		return oracle.arbori.util.Service.readFile(c, file);
	}

	public static String readFile(final InputStream is) throws IOException {
		return oracle.arbori.util.Service.readFile(is);
	}

	public static URL fileNameGitResource(final Class<?> c, final String path) throws IOException {
		return oracle.arbori.util.Service.fileNameGitResource(c, path);
	}

	public static String addDoubleQuote(final String s) {
		return oracle.arbori.util.Service.addDoubleQuote(s);
	}

	public static String handleMixedCase(final String name) {
		return oracle.arbori.util.Service.handleMixedCase(name);
	}
}
