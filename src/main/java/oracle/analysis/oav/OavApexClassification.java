/*
 * A name and value pair with no logic; OavPostProcessor builds two per new key attribute, CAPTION
 * and DESCRIPTION, both valued with the attribute name.
 */
package oracle.analysis.oav;

/**
 * A classification (CAPTION, DESCRIPTION, AVX_DATA_TYPE) with its value.
 */
public class OavApexClassification {
    private String name;
    private String value;

    public OavApexClassification() {}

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
