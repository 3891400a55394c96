/*
 * Log whose info, warning and severe text messages go to the command line console, and also to the
 * wrapped log only when the system property consoleToLogs equals true exactly. All other calls,
 * including the Throwable variants, go straight to the wrapped log. The property is read once,
 * when the log is constructed, so changing it later has no effect on an existing instance.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.logging.Level;

import oracle.dbtools.common.util.PrintToCommandLine;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(CommandLineLog.class)
public class CommandLineLog implements Log {

    private final PrintToCommandLine console;
    private final Log log;
    private final boolean consoleToLogs;
   
    @Inject
    public CommandLineLog(PrintToCommandLine console, Log log) {
        this.console = console;
        this.log = log;
        consoleToLogs = consoleToLogs();
    }
    
    private boolean consoleToLogs()
    {
    	String consoleToLogs = System.getProperty(CONSOLE_TO_LOGS);
    	return (consoleToLogs != null &&  consoleToLogs.equals("true"));
    }
    
    /**
     * A console write failure is logged as severe on the wrapped log instead of being thrown.
     */
    private void printToCommandLine(String msg) {
        try {
            console.printToCommandLine(msg);
        } catch (IOException e) {
            log.severe(e);
        }
    }

	@Override
	public void fine(String msg) {
		log.fine(msg);
	}

	@Override
	public void fine(Throwable t) {
		log.fine(t);
	}

	@Override
	public void finer(String msg) {
		log.finer(msg);
	}

	@Override
	public void finer(Throwable t) {
		log.finer(t);
	}

	@Override
	public void finest(String msg) {
		log.finest(msg);
	}

	@Override
	public void finest(Throwable t) {
		log.finest(t);
	}

	@Override
	public void info(String msg) {
		printToCommandLine(msg);
		if (consoleToLogs)
			log.info(msg);
	}

	@Override
	public void info(Throwable t) {
			log.info(t);
	}

	@Override
	public boolean isLoggable(Level level) {
		// Answers from the wrapped log, though info, warning and severe text always reach the
		// console.
		return log.isLoggable(level);
	}

	@Override
	public void severe(String msg) {
		printToCommandLine(msg);
		if (consoleToLogs)
			log.severe(msg);
	}

	@Override
	public void severe(Throwable t) {
			log.severe(t);
	}

	@Override
	public void warning(String msg) {
		printToCommandLine(msg);
		if (consoleToLogs)
			log.warning(msg);
	}

	@Override
	public void warning(Throwable t) {
			log.warning(t);
	}

	private final String CONSOLE_TO_LOGS = "consoleToLogs";

}
