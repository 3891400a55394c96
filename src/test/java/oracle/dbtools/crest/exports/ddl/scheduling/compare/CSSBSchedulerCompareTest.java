/*
 * Builds a source and a target scheduler object with the same owner and name, gives only the
 * target one extra attribute, and runs a DDL generator's doAppend on their comparison. The
 * assertions read the DDL for whether that attribute is cleared.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;
import oracle.dbtools.crest.model.scheduling.SchedulerWindowGroup;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerProgramCompare;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerWindowGroupCompare;

/**
 * The DDL written for compared scheduler objects whose target has an attribute the source lacks.
 */
class CSSBSchedulerCompareTest {

    /**
     * Sets the owner and the name under the given property, then returns the same object so it can
     * be passed on inline.
     */
    private static SchedulerObject named(SchedulerObject obj, String nameProp, String name) {
        obj.setProperty("OWNER", "HR");
        obj.setProperty(nameProp, name);
        return obj;
    }

    @Test
    void programLeavesPriorityThatTheNullExclusionsKeep() {
        SchedulerObject target = named(new SchedulerProgram(), "PROGRAM_NAME", "P1");
        target.setProperty("PRIORITY", "3");
        StringBuffer ddl = new StringBuffer();
        // The first object given to the compare lacks PRIORITY, which only the target has.
        new CSSBSchedulerProgram().doAppend(ddl, new SchedulerProgramCompare(named(new SchedulerProgram(), "PROGRAM_NAME", "P1"), target), false);
        // For a program, a PRIORITY present only in the target produces no SET_ATTRIBUTE_NULL
        // call.
        assertFalse(ddl.toString().contains("SET_ATTRIBUTE_NULL"), ddl.toString());
    }

    @Test
    void windowGroupClearsCommentsTheSourceLacks() {
        SchedulerObject target = named(new SchedulerWindowGroup(), "WINDOW_GROUP_NAME", "G1");
        target.setProperty("COMMENTS", "old");
        StringBuffer ddl = new StringBuffer();
        new CSSBSchedulerWindowGroup().doAppend(ddl, new SchedulerWindowGroupCompare(named(new SchedulerWindowGroup(), "WINDOW_GROUP_NAME", "G1"), target), false);
        // For a window group, COMMENTS present only in the target does produce a statement naming
        // it.
        assertTrue(ddl.toString().contains("attribute => 'COMMENTS'"), ddl.toString());
    }
}
