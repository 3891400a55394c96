package oracle.analysis.oav;

/**
 * A named setting of the analytic view, such as AV_AUTONOMOUS_AGGREGATE_CACHE.
 */
public class OavApexAvExtension {
    private String name;
    /**
     * OavCreator writes ENABLED or DISABLED by default; PropEnv may supply any other string.
     */
    private String value;

    public OavApexAvExtension() {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
