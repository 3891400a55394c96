/*
 * Describes a job's argument by name, position, type, value and out flag. Unlike a program
 * argument, it lists a VALUE instead of a metadata attribute and a default value, and it reuses
 * the base class's position, name and comparison methods.
 */
package oracle.dbtools.crest.model.scheduling;

/**
 * The value a job passes for one argument position.
 */
public class JobArgument extends SchedulerArgument {

    @Override
    public void initPropsList() {
        propsList.add(ARGUMENT_NAME);
        propsList.add(ARGUMENT_POSITION);
        propsList.add(ARGUMENT_TYPE);
        propsList.add(VALUE);
        propsList.add(OUT_ARGUMENT);
    }

    @Override
    public void initDataTypes() {
        dataTypes.put(ARGUMENT_NAME, "VARCHAR2");
        dataTypes.put(ARGUMENT_POSITION, "NUMBER");
        dataTypes.put(ARGUMENT_TYPE, "VARCHAR2");
        dataTypes.put(VALUE, "VARCHAR2");
        dataTypes.put(OUT_ARGUMENT, "BOOLEAN");
    }
}
