/*
 * Adds window membership to the scheduler property comparison. When both objects are window
 * groups, it lists the windows found only in the source (to add) and those found only in the
 * target (to remove). For example, source [A, B] and target [B, C] give toAdd [A] and toRemove
 * [C]. Either list being non-empty counts as a modification.
 */
package oracle.dbtools.crest.model.scheduling.compare;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerWindowGroup;

public class SchedulerWindowGroupCompare extends SchedulerObjectCompare {

	List<String> toAdd = new ArrayList<>();
	List<String> toRemove = new ArrayList<>();

	public SchedulerWindowGroupCompare(SchedulerObject source, SchedulerObject target) {
		super(source, target);
		if (source instanceof SchedulerWindowGroup && target instanceof SchedulerWindowGroup) {
			SchedulerWindowGroup s = (SchedulerWindowGroup) source;
			SchedulerWindowGroup t = (SchedulerWindowGroup) target;
			List<String> snames = s.getSortedWindows();
			List<String> tnames = t.getSortedWindows();
			toAdd.addAll(snames);
			toAdd.removeAll(tnames);
			List<String> tn = new ArrayList<>();
			tn.addAll(tnames);
			tn.retainAll(snames);
			// Strips the shared names out of the target list itself, leaving only the windows
			// absent from the source.
			tnames.removeAll(tn);
			toRemove.addAll(tnames);
		}
	}

	@Override
	public void initExcludeNulls() {
		// Stops NUMBER_OF_WINDOWS from ever being listed as an attribute to set null.
		this.excludeNulls.add("NUMBER_OF_WINDOWS");
	}

	public List<String> getToRemove() {
		return toRemove;
	}

	public List<String> getToAdd() {
		return toAdd;
	}

	@Override
	public boolean isModified() {
		return super.isModified() || toAdd.size() > 0 || toRemove.size() > 0;
	}
}
