/*
 * Plain bean for the top of the analytic view document, with no logic; every field stays null
 * until its setter runs. OavPostProcessor starts from getAnalyticViews and edits the objects
 * reached from it in place.
 */
package oracle.analysis.oav;

import java.util.List;

/**
 * The root of the analytic view JSON: the project, its analytic view, its sources and extensions.
 */
public class OavApex {
    private String name;
    private String caption;
    private String description;
    private OavApexAvJson avjson;
    private String project_code;
    private List<OavApexAvExtension> avExtensions;
    /**
     * A single analytic view object, not a list; OavPostProcessor returns without doing anything
     * when it is null.
     */
    private OavApexAnalyticView analyticViews;
    private List<OavApexSource> sources;

    public OavApex() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public OavApexAvJson getAvjson() {
        return avjson;
    }

    public void setAvjson(OavApexAvJson avjson) {
        this.avjson = avjson;
    }

    public String getProject_code() {
        return project_code;
    }

    public void setProject_code(String project_code) {
        this.project_code = project_code;
    }

    public List<OavApexAvExtension> getAvExtensions() {
        return avExtensions;
    }

    public void setAvExtensions(List<OavApexAvExtension> avExtensions) {
        this.avExtensions = avExtensions;
    }

    public OavApexAnalyticView getAnalyticViews() {
        return analyticViews;
    }

    public void setAnalyticViews(OavApexAnalyticView analyticViews) {
        this.analyticViews = analyticViews;
    }

    public List<OavApexSource> getSources() {
        return sources;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show here
     * too.
     */
    public void setSources(List<OavApexSource> sources) {
        this.sources = sources;
    }
}
