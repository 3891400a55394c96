/*
 * The ROLE option, short form R: a string property that a connector type may still match when it
 * is left empty.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;

/**
 * The administrative role of the session, such as SYSDBA.
 */
public enum RoleProperty implements Property<String>
{
  ROLE;

  @Override
  public String getShortName()
  {
    return "R";
  }

  @Override
  public boolean matchesNull()
  {
    return true;
  }

  @Override
  public String createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errorConsumer)
  {
    // The raw value is cast to String, which holds because this option is not a flag; an empty
    // text becomes null.
    String value = (String) rawValues.get(getName());
    // An empty value counts as absent.
    return value == null || value.isEmpty() ? null : value;
  }
}
