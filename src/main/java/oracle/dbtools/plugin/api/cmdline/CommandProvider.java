package oracle.dbtools.plugin.api.cmdline;

import java.util.Arrays;
import java.util.Map;

/**
 * A command of the command line interface. Implementations are annotated with
 * {@link oracle.dbtools.plugin.api.cmdline.annotations.Command Command}, which
 * names the command and declares its options and arguments.
 * <p>
 * A command whose {@code Command.processArgs()} is {@code true} parses its own
 * arguments and implements {@link #execute(Iterable)}; any other command
 * receives the parsed options and arguments by name and implements
 * {@link #execute(Map)}.
 * </p>
 */
public interface CommandProvider {
  /**
   * Runs the command with its parsed options and arguments.
   *
   * @param values the option and argument values, by name
   *
   * @throws Exception if the command fails
   */
  public default void execute(Map<String, Object> values) throws Exception {
    // This is the default for commands that parse their own arguments. Every other command has to
    // override it.
    throw new UnsupportedOperationException(getClass().getName() + " processes its own arguments");
  }

  /**
   * Runs the command with its unparsed arguments.
   *
   * @param args the arguments following the command name
   *
   * @return the exit status, {@code 0} for success
   *
   * @throws Exception if the command fails
   */
  public default int execute(Iterable<String> args) throws Exception {
    // This is the default for commands that take parsed values. A command that processes its own
    // arguments has to override it.
    throw new UnsupportedOperationException(getClass().getName() + " does not process its own arguments");
  }

  /**
   * Runs the command with its unparsed arguments.
   *
   * @param args the arguments following the command name
   *
   * @return the exit status, {@code 0} for success
   *
   * @throws Exception if the command fails
   */
  public default int execute(String[] args) throws Exception {
    // Wraps the array as a fixed-size list view, so a command overrides only the Iterable form.
    return execute(Arrays.asList(args));
  }
}
