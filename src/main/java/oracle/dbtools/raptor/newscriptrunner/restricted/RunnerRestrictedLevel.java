package oracle.dbtools.raptor.newscriptrunner.restricted;

/**
 * How far a script runner is restricted: NONE runs every command, R4 refuses every command marked
 * {@link Restricted}.
 */
public class RunnerRestrictedLevel {

	/**
	 * Must match Restricted.Level constant for constant and in order, because only ordinals are
	 * compared.
	 */
	public enum Level {
		NONE, R1, R2, R3, R4
	}

	private RunnerRestrictedLevel() {
	}

	/**
	 * True when a command restricted at commandLevel may not run under runnerLevel.
	 */
	public static boolean isRestricted(Level runnerLevel, Restricted.Level commandLevel) {
		// A missing level on either side means the command runs.
		if (runnerLevel == null || commandLevel == null || commandLevel == Restricted.Level.NONE) {
			return false;
		}
		// For example, a runner at R2 refuses commands marked R1 or R2 (2 >= 1, 2 >= 2) and runs
		// one marked R3 (2 < 3).
		return runnerLevel.ordinal() >= commandLevel.ordinal();
	}

	/**
	 * The level of the {@link Restricted} mark on the class, NONE when it has none.
	 */
	public static Restricted.Level levelOf(Class<?> commandClass) {
		// Found only because Restricted has RUNTIME retention. It is not @Inherited, so a subclass
		// of a marked class reads as NONE unless it is marked itself.
		Restricted restricted = commandClass.getAnnotation(Restricted.class);
		return restricted == null ? Restricted.Level.NONE : restricted.level();
	}
}
