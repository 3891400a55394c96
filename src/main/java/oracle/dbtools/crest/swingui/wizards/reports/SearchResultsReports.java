package oracle.dbtools.crest.swingui.wizards.reports;

/**
 * Stands for the report made of the results of a search: the report generators are given this
 * class as the kind of objects the report is about.
 */
public final class SearchResultsReports {

    /**
     * No instance is ever made; callers use only the class itself as the subject type handed to
     * the report generators.
     */
    private SearchResultsReports() {
    }
}
