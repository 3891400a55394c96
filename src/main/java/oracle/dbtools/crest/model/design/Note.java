package oracle.dbtools.crest.model.design;

/**
 * A note with free text on a diagram.
 */
public class Note extends DesignObject implements EditableFonts {

    public static final String TYPE_NAME = "Note"; //NOT !10n

    private String text = "";

    public Note(DesignPart designPart) {
        super(designPart);
    }

    public String getText() {
        return text;
    }

    /**
     * Design font defaults for notes are looked up under "Note".
     */
    @Override
    public String getFCObjectType() {
        return TYPE_NAME;
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // Object ids of notes start with "N".
        return "N"; //NOT !10n
    }
}
