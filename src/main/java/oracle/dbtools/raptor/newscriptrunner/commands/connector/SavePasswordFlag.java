/*
 * The SAVEPWD flag, short form SP, takes no value, and a command without it can still match a
 * connector type.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;

/**
 * Save the password with the connection.
 */
public enum SavePasswordFlag implements Property<Boolean>
{
  SAVEPWD;

  @Override
  public String getShortName()
  {
    return "SP";
  }

  @Override
  public boolean isFlag()
  {
    return true;
  }

  @Override
  public boolean matchesNull()
  {
    return true;
  }

  @Override
  public Boolean createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errorConsumer)
  {
    // An absent flag gives null rather than FALSE, so PropertyValues keeps no entry for it instead
    // of storing false.
    return Boolean.TRUE.equals(rawValues.get(getName())) ? Boolean.TRUE : null;
  }
}
