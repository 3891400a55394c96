package oracle.dbtools.raptor.utils;

import java.io.File;

/**
 * Supplies a folder to look for tnsnames.ora in, set by the host (see
 * {@link TNSHelper#setProvideTnsnamesDir(ProvideTnsnamesDir)}).
 */
public interface ProvideTnsnamesDir {

	/**
	 * The folder, or null for none.
	 */
	File getTnsnamesDir();
}
