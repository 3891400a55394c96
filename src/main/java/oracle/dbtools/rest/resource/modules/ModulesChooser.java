package oracle.dbtools.rest.resource.modules;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Chooses, among the modules, the one whose template best matches a request.
 */
public class ModulesChooser implements Dispatchable<ServletRequest> {

	public ModulesChooser(Log log, ExecutionTimers timers, Iterable<? extends Dispatchable<ServletRequest>> modules) {
		this.chooser = new DispatchableChooser<>(log, modules);
		this.timer = timers.timer(TimingPoints.DISPATCH);
	}

	/**
	 * @return the score of the best matching module, {@link DispatchScore#CANNOT_DISPATCH} when
	 *         none matches
	 */
	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		// The whole choice among modules is timed under the dispatch timing point.
		ExecutionTiming timing = timer.start();
		try {
			return chooser.choose(request).score();
		} finally {
			// The timing is stopped in finally so it ends even when choosing throws.
			timing.stop();
		}
	}

	private final DispatchableChooser<ServletRequest> chooser;
	private final ExecutionTimer timer;
}
