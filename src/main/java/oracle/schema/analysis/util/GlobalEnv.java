/*
 * Reads analysis settings through PropEnv once, at class initialization, into a static map served
 * by synchronized typed getters, and separately into public static fields for the glossary,
 * composite-key and PL/SQL switches. Several defaults depend on values set before them, so the
 * order of puts and of field declarations matters. avoidPLSQLPackage rewrites the usePLSQL
 * property and recomputes only the PL/SQL fields, so the map entries keep their startup values.
 */
package oracle.schema.analysis.util;

import java.util.HashMap;

public class GlobalEnv {
    private static HashMap<String, Object> globalEnv = new HashMap<String, Object> ();
    static{
        globalEnv.put("USER", PropEnv.getPropEnv("USER"));
        globalEnv.put("usePLSQL", PropEnv.getPropEnv ("usePLSQL", true));
        // The debug entry is true only when both its own property and the usePLSQL entry are true,
        // so usePLSQL must be put first; the per-feature entries below default to these two.
        globalEnv.put("usePLSQLDEBUG", PropEnv.getPropEnv("usePLSQLDEBUG", false) && getBoolean("usePLSQL"));
        globalEnv.put("usePLSQL4O2M", PropEnv.getPropEnv ("usePLSQL4O2M", getBoolean("usePLSQL")));
        globalEnv.put("usePLSQL4O2MDEBUG", PropEnv.getPropEnv("usePLSQL4O2MDEBUG", getBoolean("usePLSQLDEBUG")));
        globalEnv.put("usePLSQL4FKPK", PropEnv.getPropEnv ("usePLSQL4FKPK", getBoolean("usePLSQL")));
        globalEnv.put("usePLSQL4FKPKDEBUG", PropEnv.getPropEnv("usePLSQL4FKPKDEBUG", getBoolean("usePLSQLDEBUG")));
        globalEnv.put("generateExceptioninCalculateRelationships", PropEnv.getPropEnv("generateExceptioninCalculateRelationships", false));
        globalEnv.put("generateExceptioninCalculateJoins", PropEnv.getPropEnv("generateExceptioninCalculateJoins", false));
        globalEnv.put("fallBackToJava", PropEnv.getPropEnv("fallBackToJava", false));
        globalEnv.put("sampleType", PropEnv.getPropEnv("sampleType", null));
        globalEnv.put("sampleSize", PropEnv.getPropEnv("sampleSize", 100000));
        globalEnv.put("sampleSeed", PropEnv.getPropEnv("sampleSeed", -1));
        globalEnv.put("preferNames", PropEnv.getPropEnv("preferNames", true));
        globalEnv.put("acceptTextDate", PropEnv.getPropEnv("acceptTextDate", false));
        // The default path is built from the USER entry, which must already be in the map; if that
        // entry is null, concatenation yields "/scratch/null/jsons/".
        globalEnv.put("queryAnalysisJsonPath", PropEnv.getPropEnv("queryAnalysisJsonPath", "/scratch/"+globalEnv.get("USER")+"/jsons/"));
        globalEnv.put("findCompositeKeys", PropEnv.getPropEnv("findCompositeKeys", true));
    }

    /**
     * A missing key gives false; a stored value that is not a Boolean makes the cast throw
     * ClassCastException.
     */
    public static synchronized boolean getBoolean(String key) {
        Boolean res = (Boolean) globalEnv.get(key);
        return res == null?false:res.booleanValue();
    }

    /**
     * A missing key gives -1, the same as the sampleSeed default, so callers cannot tell the two
     * apart.
     */
    public static synchronized int getInteger(String key) {
        Integer res = (Integer) globalEnv.get(key);
        return res == null?-1:res.intValue();
    }

    public static synchronized String getString(String key) {
        return getString(key, null);
    }

    public static synchronized String getString(String key, String defVal) {
        String res = (String) globalEnv.get(key);
        return res != null ?res:defVal;
    }

    // An unset or empty property resolves the type to "useGlossaryTypeNone"
    private static String useGlossaryType=PropEnv.getPropEnv ("useGlossaryType", "").isEmpty()? "useGlossaryTypeNone":PropEnv.getPropEnv ("useGlossaryType", "");

    /**
     * useGlossaryType is never empty, so this is true: the analysis reads the column attributes
     * that findSemanticTypesInCda builds only when it is set.
     */
    private static boolean useGlossary=useGlossaryType != null && !useGlossaryType.isEmpty();

    public static boolean isUseGlossary () {
        return useGlossary;
    }

    /**
	 * @return the useGlossaryType
	 */
    public static String getUseGlossaryType () {
        return useGlossaryType;
    }

    /**
     * Read apart from the map entry of the same name, with its own default of false.
     */
    public static boolean findCompositeKeys=PropEnv.getPropEnv ("findCompositeKeys", false);

    public static boolean getfindCompositeKeys () {
        return findCompositeKeys;
    }

    public static boolean usePLSQL=PropEnv.getPropEnv ("usePLSQL", true);
    /**
     * Field initializers run top to bottom, so usePLSQL must stay declared first, or getUsePLSQL
     * would still return its initial false here and turn the dependent switches off.
     */
    public static boolean usePLSQLDEBUG=PropEnv.getPropEnv ("usePLSQLDEBUG", false) && getUsePLSQL();
    public static boolean usePLSQL4O2M=PropEnv.getPropEnv ("usePLSQL4O2M", getUsePLSQL());
    public static boolean usePLSQL4O2MDEBUG=PropEnv.getPropEnv ("usePLSQL4O2MDEBUG", usePLSQLDEBUG);
    public static boolean usePLSQL4FKPK =PropEnv.getPropEnv ("usePLSQL4FKPK", getUsePLSQL());
    public static boolean usePLSQL4FKPKDEBUG =PropEnv.getPropEnv ("usePLSQL4FKPKDEBUG", usePLSQLDEBUG);
    public static boolean getUsePLSQL(){
        return usePLSQL;
    }

    /**
     * Recomputes the six fields in their declaration order, so a changed usePLSQL property flows
     * into the debug and per-feature defaults.
     */
    public static void reGetUsePLSQL(){
        usePLSQL=PropEnv.getPropEnv ("usePLSQL", true);
        usePLSQLDEBUG=PropEnv.getPropEnv ("usePLSQLDEBUG", false) && getUsePLSQL();
        usePLSQL4O2M=PropEnv.getPropEnv ("usePLSQL4O2M", getUsePLSQL());
        usePLSQL4O2MDEBUG=PropEnv.getPropEnv ("usePLSQL4O2MDEBUG", usePLSQLDEBUG);
        usePLSQL4FKPK =PropEnv.getPropEnv ("usePLSQL4FKPK", getUsePLSQL());
        usePLSQL4FKPKDEBUG =PropEnv.getPropEnv ("usePLSQL4FKPKDEBUG", usePLSQLDEBUG);
    }

    /**
     * Reads fallBackToJava from the map as captured at startup; when it is set, usePLSQL4O2M and
     * usePLSQL4FKPK follow usePLSQL to false unless their own properties are set.
     */
    public static void avoidPLSQLPackage () {
        // The property "fallBackToJava" for fallback to java mode from PL/SQL packaged methods.
        if(getBoolean ("fallBackToJava")) {
            System.out.println ("avoidPLSQLPackage:==>> fallback to JAVA analysis mode");
            PropEnv.setPropEnv ("usePLSQL", "false");
            reGetUsePLSQL();
        }
    }

    public static String string(){
        return globalEnv.toString();
    }
}
