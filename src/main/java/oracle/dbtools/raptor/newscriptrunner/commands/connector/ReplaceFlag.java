/*
 * The REPLACE flag, short form RP, takes no value, and a command without it can still match a
 * connector type.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;

/**
 * Replace a saved connection of the same name.
 */
public enum ReplaceFlag implements Property<Boolean>
{
  REPLACE;

  @Override
  public String getShortName()
  {
    return "RP";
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
    // Only TRUE, meaning the flag was given, yields TRUE; anything else yields null, which
    // setValueOf treats as removing the value.
    return Boolean.TRUE.equals(rawValues.get(getName())) ? Boolean.TRUE : null;
  }
}
