/*
 * Compares two programs with the base compare and, when both are programs, splits their argument
 * differences into arguments to add and to remove. compareArguments is also used by the job
 * compare. Arguments are matched by position only, and a changed argument appears only in the add
 * list.
 */
package oracle.dbtools.crest.model.scheduling.compare;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.scheduling.SchedulerArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;

/**
 * Compares two programs, their arguments included. An argument of the target with no source
 * argument at its position is to be removed; a source argument that differs from the target's at
 * its position, or has none there, is to be added.
 */
public class SchedulerProgramCompare extends SchedulerObjectCompare {

    List<SchedulerArgument> argsToAdd = new ArrayList<>();
    List<SchedulerArgument> argsToRemove = new ArrayList<>();

    public SchedulerProgramCompare(SchedulerObject source, SchedulerObject target) {
        super(source, target);
        // Both sides must be programs, otherwise both lists stay empty. getSortedArguments
        // reorders each program's live argument list in place as a side effect.
        if (source instanceof SchedulerProgram && target instanceof SchedulerProgram) {
            compareArguments(((SchedulerProgram) source).getSortedArguments(), ((SchedulerProgram) target).getSortedArguments(),
                    argsToAdd, argsToRemove);
        }
    }

    static void compareArguments(List<SchedulerArgument> sargs, List<SchedulerArgument> targs, List<SchedulerArgument> toAdd,
            List<SchedulerArgument> toRemove) {
        // First pass, removals. Example: with source positions 1 and 2 and target positions 2 and
        // 3, the target's argument at 3 goes to toRemove.
        for (SchedulerArgument targ : targs) {
            if (findByPosition(sargs, targ.getPosition()) == null) {
                toRemove.add(targ);
            }
        }
        // Second pass, additions. In the same example, source 1 has no target and is added, while
        // source 2 is added only if isSameArgument finds a difference from target 2.
        for (SchedulerArgument sarg : sargs) {
            SchedulerArgument targ = findByPosition(targs, sarg.getPosition());
            if (targ == null || !sarg.isSameArgument(targ)) {
                toAdd.add(sarg);
            }
        }
    }

    /**
     * The first match wins, so later arguments at the same position are ignored; position 0
     * matches arguments whose position is missing or unparsable.
     */
    static SchedulerArgument findByPosition(List<SchedulerArgument> args, int position) {
        for (SchedulerArgument arg : args) {
            if (arg.getPosition() == position) {
                return arg;
            }
        }
        return null;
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
        // Also true when only the arguments differ, even if every program property matches.
        return super.isModified() || argsToAdd.size() > 0 || argsToRemove.size() > 0;
    }
}
