/*
 * Makes each database site's storage design on first request and caches it in one set, so later
 * calls for the same site return that instance. The site's database type picks the storage design
 * class, and any type not matched falls back to the newest one. getOpenStorageDesigns returns only
 * the cached designs that have been opened.
 */
package oracle.dbtools.crest.model.design.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12cr2.StorageDesignOraclev12cR2;
import oracle.dbtools.crest.model.design.storage.oracle.v20c.StorageDesignOraclev20c;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;

/**
 * Makes and keeps the storage designs of a relational model, one per database site.
 */
public class StorageDesignFactory {

    private final RelationalDesign relationalDesign;
    /**
     * Holds at most one design per site object, because getStorageDesign adds a design only when
     * find returned none.
     */
    private final StorageDesignSet storageDesigns = new StorageDesignSet();

    public StorageDesignFactory(RelationalDesign relationalDesign) {
        this.relationalDesign = relationalDesign;
        storageDesigns.setDesign(relationalDesign.getDesign());
    }

    public StorageDesignSet getSorageDesigns() {
        return storageDesigns;
    }

    public boolean existStorageDesign(RDBMSSite site) {
        return find(site) != null;
    }

    /**
     * The storage design of the site, made for the site's kind of database the first time. Sites
     * of other kinds of database get the newest Oracle storage design.
     */
    public StorageDesign getStorageDesign(RDBMSSite site) {
        // A null site gets null, and no design is made or cached.
        if (site == null) {
            return null;
        }
        StorageDesign sd = find(site);
        if (sd == null) {
            RDBMSType type = site.getType();
            // The type is compared by reference with each version's RDBMS_TYPE constant, so only
            // that exact instance matches. A separate RDBMSType with the same name and number
            // falls through to the last branch.
            if (type == StorageDesignOraclev9i.RDBMS_TYPE) {
                sd = new StorageDesignOraclev9i(relationalDesign, site);
            } else if (type == StorageDesignOraclev10g.RDBMS_TYPE) {
                sd = new StorageDesignOraclev10g(relationalDesign, site);
            } else if (type == StorageDesignOraclev11g.RDBMS_TYPE) {
                sd = new StorageDesignOraclev11g(relationalDesign, site);
            } else if (type == StorageDesignOraclev12c.RDBMS_TYPE) {
                sd = new StorageDesignOraclev12c(relationalDesign, site);
            } else if (type == StorageDesignOraclev12cR2.RDBMS_TYPE) {
                sd = new StorageDesignOraclev12cR2(relationalDesign, site);
            } else {
                // For example, a site whose type is null or none of the five listed constants gets
                // a v20c design.
                sd = new StorageDesignOraclev20c(relationalDesign, site);
            }
            // The design is cached before it is returned, so the next call for this site finds it
            // instead of making a second one.
            storageDesigns.add(sd);
        }
        return sd;
    }

    private StorageDesign find(RDBMSSite site) {
        for (Iterator it = storageDesigns.iterator(); it.hasNext();) {
            StorageDesign sd = (StorageDesign) it.next();
            // Sites match by identity, not equals.
            if (sd.getRDBMSSite() == site) {
                return sd;
            }
        }
        return null;
    }

    /**
     * Cached designs not yet opened are left out, and the array is empty when none are open.
     */
    public StorageDesign[] getOpenStorageDesigns() {
        List<StorageDesign> list = new ArrayList<StorageDesign>();
        for (Iterator it = storageDesigns.iterator(); it.hasNext();) {
            StorageDesign sd = (StorageDesign) it.next();
            if (sd.isOpen()) {
                list.add(sd);
            }
        }
        return list.toArray(new StorageDesign[list.size()]);
    }
}
