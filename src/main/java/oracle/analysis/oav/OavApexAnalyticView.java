/*
 * Bean grouping the parts of one analytic view; its fields start null and are reached only through
 * the accessors. OavPostProcessor reads hierarchies and joins from here, removes joins from the
 * list getJoins returns, and rewrites levels of the hierarchies in place.
 */
package oracle.analysis.oav;

import java.util.List;

/**
 * An analytic view: its hierarchies, measures, joins to the fact table and caches.
 */
public class OavApexAnalyticView {
    private String analyticViewName;
    private List<OavApexHierarchy> hierarchies;
    private List<OavApexMeasure> measures;
    /**
     * Each join pairs a fact source with a hierarchy source; several joins for the same pair are
     * treated as a composite key.
     */
    private List<OavApexJoin> joins;
    private List<OavApexCacheTuple> caches;

    public OavApexAnalyticView() {}

    public String getAnalyticViewName() {
        return analyticViewName;
    }

    public void setAnalyticViewName(String analyticViewName) {
        this.analyticViewName = analyticViewName;
    }

    public List<OavApexHierarchy> getHierarchies() {
        return hierarchies;
    }

    public void setHierarchies(List<OavApexHierarchy> hierarchies) {
        this.hierarchies = hierarchies;
    }

    public List<OavApexMeasure> getMeasures() {
        return measures;
    }

    public void setMeasures(List<OavApexMeasure> measures) {
        this.measures = measures;
    }

    public List<OavApexJoin> getJoins() {
        return joins;
    }

    public void setJoins(List<OavApexJoin> joins) {
        this.joins = joins;
    }

    public List<OavApexCacheTuple> getCaches() {
        return caches;
    }

    public void setCaches(List<OavApexCacheTuple> caches) {
        this.caches = caches;
    }
}
