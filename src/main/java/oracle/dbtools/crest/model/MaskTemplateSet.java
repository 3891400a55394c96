package oracle.dbtools.crest.model;

/**
 * The mask templates of a design.
 */
public class MaskTemplateSet extends ModelIDObjectSet {

    public MaskTemplateSet() {
        // createNewElement builds MaskTemplate instances, named MaskTemplate_1, MaskTemplate_2 and
        // so on.
        setElementDescriptor(MaskTemplate.class);
    }
}
