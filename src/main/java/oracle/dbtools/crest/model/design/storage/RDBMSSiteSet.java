package oracle.dbtools.crest.model.design.storage;

import java.util.Iterator;

import oracle.dbtools.crest.model.ModelIDObjectSet;
import oracle.dbtools.crest.model.design.Design;

/**
 * The database sites known to a design: the built-in ones and the design's own.
 */
public class RDBMSSiteSet extends ModelIDObjectSet {

    private int maxIndex = 0;

    public RDBMSSiteSet(Design design) {
        setDesign(design);
        setElementDescriptor(RDBMSSite.class);
    }

    /**
     * A new site of the design with that name, added to the set.
     */
    public RDBMSSite createSite(String name, Design design) {
        RDBMSSite site = new RDBMSSite();
        site.setDesign(design);
        // Each new site gets a global id before it is added. The name is not checked for
        // duplicates; use exists first.
        site.createGlobalID();
        site.setName(name);
        add(site);
        return site;
    }

    public boolean exists(String name) {
        return getByName(name) != null;
    }

    @Override
    public RDBMSSite getByObjectID(String id) {
        return (RDBMSSite) super.getByObjectID(id);
    }

    /**
     * The site whose short id is the given text, or null.
     */
    public RDBMSSite getByShortObjectIDString(String shortId) {
        for (Iterator it = iterator(); it.hasNext();) {
            RDBMSSite site = (RDBMSSite) it.next();
            // shortId must not be null. A site without a short id never matches.
            if (shortId.equals(site.getShortObjectID())) {
                return site;
            }
        }
        return null;
    }

    /**
     * The first built-in site: the newest kind of database.
     */
    public RDBMSSite getDefaultRDBMSSite() {
        for (Iterator it = iterator(); it.hasNext();) {
            RDBMSSite site = (RDBMSSite) it.next();
            if (site.isDefault()) {
                return site;
            }
        }
        // With no built-in site this is the first site of the set, and null when the set is empty.
        return size() > 0 ? (RDBMSSite) getElement(0) : null;
    }

    /**
     * The next free path id.
     */
    public int nextIndex() {
        // Pre-increment: after updateMaxIndex(7) the next call returns 8. In a fresh set the first
        // index is 1.
        return ++maxIndex;
    }

    public void updateMaxIndex(int index) {
        // Only ever raises the counter, so indexes read in any order leave it at the highest.
        if (index > maxIndex) {
            maxIndex = index;
        }
    }

    @Override
    public RDBMSSite[] toArray() {
        return (RDBMSSite[]) elements.toArray(new RDBMSSite[elements.size()]);
    }
}
