/*
 * Compares two scheduler objects with the base compare and, when both are jobs, also finds the
 * arguments to add and to remove using SchedulerProgramCompare.compareArguments. Argument
 * differences alone are enough to make isModified true.
 */
package oracle.dbtools.crest.model.scheduling.compare;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.scheduling.SchedulerArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerJob;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

/**
 * Compares two jobs, their argument values included, the same way as SchedulerProgramCompare.
 */
public class SchedulerJobCompare extends SchedulerObjectCompare {

    List<SchedulerArgument> argsToAdd = new ArrayList<>();
    List<SchedulerArgument> argsToRemove = new ArrayList<>();

    public SchedulerJobCompare(SchedulerObject source, SchedulerObject target) {
        super(source, target);
        // If either side is not a SchedulerJob, both argument lists stay empty and only the base
        // comparison counts.
        if (source instanceof SchedulerJob && target instanceof SchedulerJob) {
            SchedulerProgramCompare.compareArguments(((SchedulerJob) source).getSortedArguments(),
                    ((SchedulerJob) target).getSortedArguments(), argsToAdd, argsToRemove);
        }
    }

    @Override
    public void initExcludeNulls() {
        this.excludeNulls.add("NUMBER_OF_ARGUMENTS");
    }

    public List<SchedulerArgument> getArgsToAdd() {
        return argsToAdd;
    }

    public List<SchedulerArgument> getArgsToRemove() {
        return argsToRemove;
    }

    @Override
    public boolean isModified() {
        // Also true when only the arguments differ, even if every job property matches.
        return super.isModified() || argsToAdd.size() > 0 || argsToRemove.size() > 0;
    }
}
