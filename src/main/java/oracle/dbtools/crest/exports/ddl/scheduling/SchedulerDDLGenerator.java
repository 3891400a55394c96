/*
 * Sets up the generator's chain of responsibility with eight statement builders in a fixed order:
 * schedules, windows, window groups, job classes, file watchers, programs, chains and jobs.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import oracle.dbtools.crest.exports.ddl.DDLGenerator;

public class SchedulerDDLGenerator extends DDLGenerator {
   
    
    @Override
	protected void initChainOfResponsibility() {
        append(new SSBSchedulerSchedule());
        append(new SSBSchedulerWindow());
        append(new SSBSchedulerWindowGroup());
        append(new SSBSchedulerJobClass());
        append(new SSBSchedulerFileWatcher());
        append(new SSBSchedulerProgram());
        append(new SSBSchedulerChain());
    	append(new SSBSchedulerJob());
	}

}
