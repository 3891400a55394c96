/*
 * Holds a candidate key whose kind is one of two state strings, with UNIQUE_KEY as the default.
 * isPK and isUnique each compare the state against one of them, and isFK is always false.
 */
package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.KeyObject;

/**
 * A candidate key of an entity; its state is "Primary Key" or "Unique Key".
 */
public class CandidateKey extends KeyObject {

    public static final String PRIMARY_KEY = "Primary Key";
    public static final String UNIQUE_KEY = "Unique Key";
    /**
     * Because the state is a single string, isPK and isUnique are never true together, and both
     * are false for any other text.
     */
    private String keyState = UNIQUE_KEY;

    public CandidateKey(DesignPart designPart) {
        super(designPart);
    }

    public String getKeyState() {
        return keyState;
    }

    @Override
    public boolean isPK() {
        return PRIMARY_KEY.equals(keyState);
    }

    @Override
    public boolean isUnique() {
        return UNIQUE_KEY.equals(keyState);
    }

    @Override
    public boolean isFK() {
        return false;
    }

    @Override
    public String getObjectTypeName() {
        return "CandidateKey"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "CK"; //NOT !10n
    }
}
