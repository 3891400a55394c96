/*
 * Defines the password connection property, with short name PW, redacted and matching null;
 * createValue reads the raw value under this property's name and wraps a non-empty string in
 * SealedString, returning null when it is missing or empty.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;

public enum PasswordProperty implements Property<SealedString>
{
  PASSWORD;

  @Override
  public String getShortName()
  {
    return "PW";
  }

  @Override
  public boolean matchesNull()
  {
    return true;
  }

  @Override
  public boolean isRedacted()
  {
    return true;
  }

  @Override
  public SealedString createValue(ScriptRunnerContext ctx, RawPropertyValues rawValues, Consumer<String> errorConsumer)
  {
    String password = (String) rawValues.get(getName());
    return password == null ||password.isEmpty() ? null : new SealedString(password);
  }
}
