package oracle.dbtools.crest.swingui.search;

/**
 * One hit of a search: the object, its class and type name, the property that matched, the piece
 * of the value shown around the match and the whole value.
 */
public class SearchResultObject {

    private final Object obj;
    private final Class clazz;
    private final String propertyName;
    private final String type;
    private final String contentToShow;
    private final String value;

    public SearchResultObject(Object obj, Class clazz, String propertyName, String type, String contentToShow, String value) {
        this.obj = obj;
        this.clazz = clazz;
        this.propertyName = propertyName;
        this.type = type;
        this.contentToShow = contentToShow;
        this.value = value;
    }

    public Object getObj() {
        return obj;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getType() {
        return type;
    }

    public String getContentToShow() {
        return contentToShow;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(obj) + " - " + propertyName + ": " + contentToShow; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
