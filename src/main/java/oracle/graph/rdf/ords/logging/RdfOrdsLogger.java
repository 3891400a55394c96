package oracle.graph.rdf.ords.logging;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.spatial.rdf.server.RDFLogger;

/**
 * A logger mapping methods of the RDFLogger interface to the methods of Log used by ORDS.
 */
public class RdfOrdsLogger implements RDFLogger {
	
	/** The underlying Log instance used by ORDS */
	private Log log;
	
	public RdfOrdsLogger(Log log) {
		this.log = log;
	}
	
	@Override
	public void debug(String msg) {
		log.finest(msg);
	}

	public void error(String msg) {
		log.severe(msg);
	}

	/**
	 * Fatal and error both log at SEVERE, so their entries cannot be told apart by level.
	 */
	public void fatal(String msg) {
		log.severe(msg);
	}
		
	public void info(String msg) {
		log.info(msg);
	}

	@Override
	public void trace(String msg) {
		// Trace logs at FINE and debug at FINEST, so trace output shows at a coarser level than
		// debug.
		log.fine(msg);
	}

	@Override
	public void warn(String msg) {
		log.warning(msg);
	}
}
