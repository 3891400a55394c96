package oracle.dbtools.crest.model.design;

/**
 * An object drawn with the fonts and colors its diagram view or the design sets for its kind.
 * The FO_ constants name the parts that have their own font.
 */
public interface EditableFonts {

    /**
     * FontObjectWr saves these values as the part type, so they are stored text and are marked to
     * stay untranslated.
     */
    String FO_TITLE = "Title"; //NOT !10n
    String FO_ELEMENT = "Element"; //NOT !10n
    String FO_DATATYPE = "Data type"; //NOT !10n
    String FO_PK = "PK element"; //NOT !10n
    String FO_FK = "FK element"; //NOT !10n
    String FO_UK = "UK element"; //NOT !10n
    String FO_NOT_NULL = "Not null"; //NOT !10n
    String FO_KEY = "Key"; //NOT !10n
    String FO_COMMENTS = "Comments"; //NOT !10n
    String FO_TEXT = "Text"; //NOT !10n
    String FO_ATTRIBUTE = "Attribute"; //NOT !10n

    /**
     * The kind whose design defaults apply, such as "Table" or "Note".
     */
    String getFCObjectType();
}
