package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;

/**
 * The database to connect to: an Oracle connect identifier or a JDBC URL.
 */
public enum URLProperty implements Property<String>
{
  URL;

  @Override
  public String getShortName()
  {
    // No short option, the same as the Property default.
    return null;
  }

  @Override
  public boolean matchesNull()
  {
    return true;
  }

  @Override
  public String createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errorConsumer)
  {
    // URL takes a value, so its raw value is a String or null.
    String value = (String) rawValues.get(getName());
    // An empty value counts as absent.
    return value == null || value.isEmpty() ? null : value;
  }
}
