package oracle.dbtools.crest.swingui.wizards.reports;

public class ReportConstants {
}
