package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The settings STORE SET writes.
 */
public class StoreRegistry {

	private static final List<IStoreCommand> COMMANDS = new CopyOnWriteArrayList<IStoreCommand>();

	private StoreRegistry() {
	}

	public static void register(IStoreCommand command) {
		COMMANDS.add(command);
	}

	public static Iterator<IStoreCommand> iterator() {
		return COMMANDS.iterator();
	}
}
