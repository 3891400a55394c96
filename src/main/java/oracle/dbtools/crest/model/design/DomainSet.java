package oracle.dbtools.crest.model.design;

import java.io.File;
import java.util.Iterator;

import oracle.dbtools.crest.model.MDConfiguration;
import oracle.dbtools.crest.model.ModelObject;

/**
 * The domains of a design. It always holds the Unknown domain, which is the default domain.
 */
public class DomainSet extends DesignObjectSet {

    public static final String UNKNOWN = "Unknown"; //NOT !10n

    private Domain defaultDomain;

    public DomainSet(DesignPart designPart) {
        super(designPart);
        setElementDescriptor(Domain.class);
    }

    public Domain createDomain() {
        return (Domain) createElement(null);
    }

    @Override
    protected ModelObject createNewElement() {
        return new Domain(getDesign());
    }

    /**
     * Adds the Unknown domain, typed UNKNOWN, unless there is one, and makes it the default.
     */
    public Domain createUnknownDomain() {
        // The lookup is by name, so a domain already named "Unknown" is reused and becomes the
        // default with the id and type it already has.
        Domain unknown = (Domain) getByName(UNKNOWN);
        if (unknown == null) {
            unknown = new Domain(getDesign());
            unknown.setObjectID("DOMAIN_UNKNOWN"); //NOT !10n
            unknown.setName(UNKNOWN);
            unknown.setDefault(true);
            // Without a design there is no logical type set, and the domain is added with no
            // logical type.
            if (getDesign() != null) {
                unknown.setLogicalDatatype(getDesign().getLogicalDatatypeSet().createUnknownType());
            }
            add(unknown);
        }
        // This is also set when the domain already existed, so getDefaultDomain never creates a
        // second Unknown domain.
        defaultDomain = unknown;
        return unknown;
    }

    /**
     * The domain used by objects without a domain of their own.
     */
    public Domain getDefaultDomain() {
        // The Unknown domain is created on first use.
        if (defaultDomain == null) {
            createUnknownDomain();
        }
        return defaultDomain;
    }

    /**
     * The domain copied from the object with that id in another design, or null.
     */
    public Domain getByRemoteObjectId(String remoteId) {
        // A null id matches nothing, not even domains without a remote id.
        if (remoteId != null) {
            for (Iterator it = iterator(); it.hasNext();) {
                Domain d = (Domain) it.next();
                if (remoteId.equals(d.getRemoteObjectID())) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * The folder of the design's domain files.
     */
    public String getStoragePath() {
        // This is null when there is no design or it has no storage path, and getStorageName then
        // returns null too.
        if (getDesign() == null || getDesign().getStoragePath() == null) {
            return null;
        }
        return new File(getDesign().getStoragePath(), MDConfiguration.getDefaultInstance().get(MDConfiguration.PATH_REL_DOMAIN)).getPath();
    }

    /**
     * The file of the named domain file (name without extension).
     */
    public String getStorageName(String fileName) {
        String path = getStoragePath();
        // For example, "defaultdomains" gives <storage path>/<domain folder>/defaultdomains.xml.
        return path == null ? null : new File(path, fileName + ".xml").getPath(); //NOT !10n
    }
}
