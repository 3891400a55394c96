package oracle.dbtools.raptor.newscriptrunner.restricted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command that may not run once the runner is restricted to the given level or a higher
 * one. A command at R4 is refused only at R4; one at R1 is refused at every level from R1 up.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Restricted {

	/**
	 * A mark without a level is NONE, which isRestricted never refuses.
	 */
	Level level() default Level.NONE;

	/**
	 * Compared by ordinal with RunnerRestrictedLevel.Level, so both enums must keep the same
	 * constants in the same order.
	 */
	public enum Level {
		NONE, R1, R2, R3, R4
	}
}
