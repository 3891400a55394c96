package oracle.dbtools.crest.model.persistence.xml;

/**
 * Names shared by the XML persistence of designs.
 */
public interface XMLConstants {

    /**
     * Extensions of a design's main file: the plain file and its compressed form.
     */
    String[] DESIGN_EXTENSIONS = {".dmd", ".dmdz"}; //$NON-NLS-1$ //$NON-NLS-2$
}
