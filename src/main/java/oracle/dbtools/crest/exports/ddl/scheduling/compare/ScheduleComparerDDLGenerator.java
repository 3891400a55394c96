/*
 * Sets up the scheduler comparison DDL generator by registering one compare handler for each
 * scheduler object kind, in a fixed order.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import oracle.dbtools.crest.exports.ddl.DDLGenerator;

public class ScheduleComparerDDLGenerator extends DDLGenerator {


	@Override
	protected void initChainOfResponsibility() {
		// Handlers are appended in this order: schedule, window, window group, job class, file
		// watcher, program, then job.
		append(new CSSBSchedulerSchedule());
		append(new CSSBSchedulerWindow());
		append(new CSSBSchedulerWindowGroup());
		append(new CSSBSchedulerJobClass());
		append(new CSSBSchedulerFileWatcher());
		append(new CSSBSchedulerProgram());
		append(new CSSBSchedulerJob());
	}


	
}
