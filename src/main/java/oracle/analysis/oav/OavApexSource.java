package oracle.analysis.oav;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A source table of the analytic view, with the view that expands its time columns when there is one.
 */
public class OavApexSource {
    private String owner;
    private String source;
    /**
     * Omitted from the JSON when null, so only the source feeding the time expansion view carries
     * a view entry.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private OavApexView view;

    public OavApexSource() {}

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public OavApexView getView() {
        return view;
    }

    public void setView(OavApexView view) {
        this.view = view;
    }
}
