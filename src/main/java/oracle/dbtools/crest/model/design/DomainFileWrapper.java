package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The domains of one domain file of a design, as saved and loaded together.
 */
public class DomainFileWrapper {

    private final Design design;
    private final String fileName;

    public DomainFileWrapper(Design design, String fileName) {
        this.design = design;
        this.fileName = fileName;
    }

    public Design getDesign() {
        return design;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * A domain read from the file, added to the design unless it has a domain with that id;
     * then that one is returned.
     */
    public Domain createDomain(String id) {
        // An id already in the design wins, so the same id read again, from this file or another,
        // yields the first domain with its file name and default flag unchanged.
        Domain existing = (Domain) design.getDomainSet().getObjectByID(id);
        if (existing != null) {
            return existing;
        }
        Domain d = (Domain) design.getDomainSet().createElement(id);
        d.setFileName(fileName);
        // Only domains read from the file named "defaultdomains", in any case, are default
        // domains.
        d.setDefault("defaultdomains".equalsIgnoreCase(fileName)); //NOT !10n
        return d;
    }
}
