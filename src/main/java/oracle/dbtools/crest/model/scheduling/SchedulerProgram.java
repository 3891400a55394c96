/*
 * Models a scheduler program as properties plus a live list of its arguments, with at most one
 * argument per position when arguments arrive through addArgument. When a collection is read,
 * createObjectForCollection and then addObject route arguments into that list. When it is written,
 * getCollectionDescriptors supplies the list sorted by position. Sorting reorders the live list in
 * place, so anyone holding the list from getArguments sees the new order.
 */
package oracle.dbtools.crest.model.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.dbtools.crest.model.PropertiesObject;

/**
 * Property model of a scheduler program, with its arguments ordered by position.
 */
public class SchedulerProgram extends SchedulerObject {

    /**
     * Name of the arguments collection, in JSON and in the collection descriptors.
     */
    public static final String ARGUMENTS = "arguments";

    /**
     * Ascending by position; arguments with a missing or unparsable position read as 0 and sort
     * first.
     */
    public static final Comparator<Positioned> POSITION_COMPARATOR = Comparator.comparing(Positioned::getPosition);

    /**
     * Not one of the properties; filled through addArgument, and so through addObject.
     */
    private final List<SchedulerArgument> arguments = new ArrayList<SchedulerArgument>();

    @Override
    public void initPropsList() {
        propsList.add(OWNER);
        propsList.add(PROGRAM_NAME);
        propsList.add(PROGRAM_TYPE);
        propsList.add(PROGRAM_ACTION);
        propsList.add(NUMBER_OF_ARGUMENTS);
        propsList.add(ENABLED);
        propsList.add(DETACHED);
        propsList.add(SCHEDULE_LIMIT);
        propsList.add(PRIORITY);
        propsList.add(WEIGHT);
        propsList.add(MAX_RUNS);
        propsList.add(MAX_FAILURES);
        propsList.add(MAX_RUN_DURATION);
        propsList.add(HAS_CONSTRAINTS);
        propsList.add(COMMENTS);
        excludeFromCompare.put(HAS_CONSTRAINTS, HAS_CONSTRAINTS);
    }

    @Override
    public void initDataTypes() {
        dataTypes.put(OWNER, "VARCHAR2");
        dataTypes.put(PROGRAM_NAME, "VARCHAR2");
        dataTypes.put(PROGRAM_TYPE, "VARCHAR2");
        dataTypes.put(PROGRAM_ACTION, "VARCHAR2");
        dataTypes.put(NUMBER_OF_ARGUMENTS, "NUMBER");
        dataTypes.put(ENABLED, "BOOLEAN");
        dataTypes.put(DETACHED, "BOOLEAN");
        dataTypes.put(SCHEDULE_LIMIT, "INTERVAL DAY(3) TO SECOND(0)");
        dataTypes.put(PRIORITY, "NUMBER");
        dataTypes.put(WEIGHT, "NUMBER");
        dataTypes.put(MAX_RUNS, "NUMBER");
        dataTypes.put(MAX_FAILURES, "NUMBER");
        dataTypes.put(MAX_RUN_DURATION, "INTERVAL DAY(3) TO SECOND(0)");
        dataTypes.put(HAS_CONSTRAINTS, "VARCHAR2");
        dataTypes.put(COMMENTS, "VARCHAR2");
    }

    @Override
    public void initdefaults() {
        // Defaults are kept as text, like every other property value.
        defaults.put(NUMBER_OF_ARGUMENTS, "0");
        defaults.put(ENABLED, "FALSE");
        defaults.put(DETACHED, "FALSE");
        defaults.put(PRIORITY, "3");
        defaults.put(WEIGHT, "1");
    }

    @Override
    public String getName() {
        return getProperty(PROGRAM_NAME);
    }

    /**
     * A name, a type and an action.
     */
    @Override
    public boolean isMinimumDefined() {
        return !isNullOrEmpty(PROGRAM_NAME) && !isNullOrEmpty(PROGRAM_TYPE) && !isNullOrEmpty(PROGRAM_ACTION);
    }

    /**
     * The live list.
     */
    public List<SchedulerArgument> getArguments() {
        // Returned as is, not copied, so additions made through it bypass addArgument's
        // one-per-position rule.
        return arguments;
    }

    /**
     * Sorts the live list by position and returns it.
     */
    public List<SchedulerArgument> getSortedArguments() {
        // Collections.sort is stable, so arguments at equal positions keep their insertion order.
        Collections.sort(arguments, POSITION_COMPARATOR);
        return arguments;
    }

    /**
     * Linear search where the first match wins; position 0 matches any argument whose position is
     * missing or unparsable.
     */
    public SchedulerArgument getArgumentByPosition(int position) {
        for (SchedulerArgument arg : arguments) {
            if (arg.getPosition() == position) {
                return arg;
            }
        }
        return null;
    }

    /**
     * An argument at a position already taken replaces the one there.
     */
    public void addArgument(SchedulerArgument arg) {
        // Example: with arguments at 1 and 2, adding a new one at 2 removes the old one and
        // appends the new one last. Arguments without a valid position all share 0, so each
        // replaces the one before.
        SchedulerArgument old = getArgumentByPosition(arg.getPosition());
        if (old != null) {
            arguments.remove(old);
        }
        arguments.add(arg);
    }

    @Override
    public List<PropertiesObject.CollectionDescriptor> getCollectionDescriptors() {
        // The arguments collection is described only when there is at least one argument,
        // otherwise the base class's descriptors are used. The supplier sorts the live list each
        // time it is called.
        if (arguments.size() > 0) {
            List<PropertiesObject.CollectionDescriptor> list = new ArrayList<PropertiesObject.CollectionDescriptor>();
            PropertiesObject.CollectionDescriptor cd = new PropertiesObject.CollectionDescriptor();
            cd.name = ARGUMENTS;
            cd.coll = this::getSortedArguments;
            list.add(cd);
            return list;
        }
        return super.getCollectionDescriptors();
    }

    @Override
    public SchedulerObject createObjectForCollection(String collName) {
        // The name is matched ignoring case, so "ARGUMENTS" also works; other names go to
        // SchedulerObject, which returns null.
        if (collName != null && ARGUMENTS.equalsIgnoreCase(collName)) {
            return new SchedulerArgument();
        }
        return super.createObjectForCollection(collName);
    }

    @Override
    public void addObject(String collName, PropertiesObject obj) {
        // Arguments go through addArgument, so a second argument at a position replaces the first;
        // any other name or object type is passed to the base class.
        if (collName != null && ARGUMENTS.equalsIgnoreCase(collName) && obj instanceof SchedulerArgument) {
            addArgument((SchedulerArgument) obj);
            return;
        }
        super.addObject(collName, obj);
    }
}
