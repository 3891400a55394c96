package oracle.dbtools.dbapi.dba.pdb.utils;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * The name of the XML file that describes an unplugged database, on the database server: it ends
 * in ".xml".
 */
public class XMLFilename extends Filename {

    /**
     * @param filename the file name given
     * @throws BadRequestException if the name is missing or does not end in ".xml"
     */
    public XMLFilename(String filename) {
        super(filename);
        // The suffix check ignores case, so "PDB1.XML" passes. It runs only after the superclass
        // constructor has accepted the name.
        if (!toString().toLowerCase().endsWith(".xml")) {
            throw new BadRequestException(Reason.reason("xmlFileName", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.XMLFilenameRequired, "Invalid request parameters")));
        }
    }
}
