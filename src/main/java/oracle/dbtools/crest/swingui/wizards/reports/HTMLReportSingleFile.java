package oracle.dbtools.crest.swingui.wizards.reports;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.util.options.Settings;

/**
 * A report in one HTML file: the table of contents of the reported objects, the diagrams and the
 * body the stylesheet wrote.
 */
public class HTMLReportSingleFile {

	private final StringBuffer report;

	/**
	 * @param reportBody       what the stylesheet wrote
	 * @param objects          the reported objects
	 * @param diagrams         the SVG of the diagrams, or null
	 * @param settings         the design's settings
	 * @param diagramsNameList the names of the diagrams
	 * @param separateTOC      whether the table of contents is left out of the page (kept apart)
	 */
	public HTMLReportSingleFile(ByteArrayOutputStream reportBody, List objects, String diagrams, Settings settings,
			List diagramsNameList, boolean separateTOC) {
		Map toc = null;
		if (!separateTOC && objects != null) {
			// The TreeMap orders the table of contents by long name. Two objects with the same
			// long name leave only the last one, and entries that are not ModelIDObjects are
			// skipped.
			toc = new TreeMap();
			for (Iterator it = objects.iterator(); it.hasNext();) {
				Object obj = it.next();
				if (obj instanceof ModelIDObject) {
					toc.put(((ModelIDObject) obj).getLongName(), obj);
				}
			}
		}
		// Only the first diagram name becomes the page title; a null or empty list gives no title.
		String title = diagramsNameList == null || diagramsNameList.isEmpty() ? null : String.valueOf(diagramsNameList.get(0));
		report = HTMLReportSingleFileWeb.createHTML(toc, reportBody, diagrams, "", title);
	}

	public StringBuffer getReport() {
		return report;
	}
}
