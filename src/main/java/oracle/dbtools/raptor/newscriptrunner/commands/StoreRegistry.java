package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Collections;
import java.util.Iterator;

/**
 * The settings STORE SET writes. No command of this runner registers one, so there are none.
 */
public class StoreRegistry {

	private StoreRegistry() {
	}

	/**
	 * Always empty, so STORE SET writes no setting lines.
	 */
	public static Iterator<IStoreCommand> iterator() {
		return Collections.<IStoreCommand>emptyIterator();
	}
}
