/*
 * Holds a named list of hierarchy/level pairs and compares such lists by their pairs, ignoring
 * order. contains matches a pair on both names, while containsHier matches the hierarchy name
 * only. equals and equalsInHiers first check that the sizes agree, then look up each of this
 * tuple's entries in the other tuple. existsInList applies equals to every value of a map.
 */
package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OavApexCacheTuple {
    private List<OavApexCacheHierLevel> cacheTuple;
    private String tupleName;
    
    public OavApexCacheTuple() { }

    public List<OavApexCacheHierLevel> getCacheTuple() {
        return cacheTuple;
    }

    /**
     * Name and list are set together, and the list is stored as given, so later changes the caller
     * makes to it show up here.
     */
    public void setCacheTuple(String name, List<OavApexCacheHierLevel> cacheTuple) {
        this.cacheTuple = cacheTuple;
        this.tupleName = name;
    }

    public String getTupleName() {
        return tupleName;
    }

    public void setTupleName(String tupleName) {
        this.tupleName = tupleName;
    }
    
    /**
     * Matches with case-sensitive String.equals on both names; a tuple with no list contains
     * nothing.
     */
    public boolean contains(String hier, String level) {
        if (cacheTuple == null)
            return false;
        for (OavApexCacheHierLevel hierLevel : cacheTuple)
        {
            if (hierLevel.getHierName().equals(hier) &&
                hierLevel.getLevelName().equals(level)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Order-insensitive but not count-aware: [H/a, H/a] equals [H/a, G/b], because sizes match and
     * H/a is found in the other. Both lists must be non-null, since size() is read on each.
     */
    public boolean equals(OavApexCacheTuple otherCacheTuple) {
        if (cacheTuple.size() != otherCacheTuple.getCacheTuple().size()) {
            return false;
        }
        for (OavApexCacheHierLevel hierLevel : cacheTuple) {
            if (!otherCacheTuple.contains(hierLevel.getHierName(), hierLevel.getLevelName()))
                return false;
        }
        return true;
    }
    
    /**
     * Only the map values are compared; the keys serve just to fetch them. Returns on the first
     * value that equals this tuple.
     */
    public boolean existsInList(HashMap<Integer, OavApexCacheTuple> caches) {
        for (Integer queryHash : caches.keySet()) {
            OavApexCacheTuple currTuple = caches.get(queryHash);
            if (currTuple.equals(this)) 
                return true;
        }
        return false;
    }
    
    /**
     * Same test as equals but on hierarchy names alone, so [H/a, G/b] matches [G/c, H/d].
     */
    public boolean equalsInHiers(OavApexCacheTuple otherCacheTuple) {
        if (cacheTuple.size() != otherCacheTuple.getCacheTuple().size()) {
            return false;
        }
        for (OavApexCacheHierLevel hierLevel : cacheTuple) {
            if (!otherCacheTuple.containsHier(hierLevel.getHierName()))
                return false;
        } 
        return true;
    }
    
    public boolean containsHier(String hier) {
        if (cacheTuple == null)
            return false;
        for (OavApexCacheHierLevel hierLevel : cacheTuple)
        {
            if (hierLevel.getHierName().equals(hier)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Hierarchy names in list order with duplicates kept; the list must be non-null.
     */
    public ArrayList<String> getHierList() {
        ArrayList<String> results = new ArrayList<String> ();
        for (OavApexCacheHierLevel hierLevel : cacheTuple)
        {
            results.add (hierLevel.getHierName());
        }
        return results;
    }
}
