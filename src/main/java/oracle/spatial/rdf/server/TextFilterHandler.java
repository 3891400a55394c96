package oracle.spatial.rdf.server;

import java.util.List;

/**
 * A filter function handler to support the following built-ins
 * http://xmlns.oracle.com/rdf/textContains(Arg1, Arg2) - tests if Arg2 query terms are contained in Arg1
 * http://xmlns.oracle.com/rdf/textScore(Arg1) - returns the score computed by call to textContains (can assume same vars in construction)
 * http://xmlns.oracle.com/rdf/like(Arg1, Arg2, Flags) - tests Arg1 against the LIKE pattern Arg2
 */

public class TextFilterHandler implements FilterFuncHandler  {
	
    // Function URI for built-in text queries
    public static final String ORATXT_CONTAINS = "http://xmlns.oracle.com/rdf/textContains";
    
    // function URI,but isn't called - rather it maps to sql select expr
    public static final String ORATXT_SCORE = "http://xmlns.oracle.com/rdf/textScore";
    
    // perform oracle like operations
    public static final String ORATXT_LIKE = "http://xmlns.oracle.com/rdf/like";
    // name of the CONTAINS function to invoke in the generated SQL
    public static final String CONTAINS_OP = "CONTAINS";

    // name of the SCORE function to invoke in the generated SQL
    public static final String SCORE_OP = "SCORE";
    
    public static final String LIKE_OP = "LIKE";

    /**
     * Each argument is a String array read by fixed index, with a numeric type code in column 7;
     * Integer.valueOf throws if that column is not numeric. An unrecognised fname yields an empty
     * string.
     */
    public String genSQL(List<String[]> arglist, String fname,
            String opts) throws RDFException {
        
        String retVal = "";

        if (fname.equals (ORATXT_CONTAINS)){
            String prefix_score = "";
            if(arglist.size() == 2 && Integer.valueOf(arglist.get(0)[7]) == 4 && 
                    arglist.get(0)[8].equals("LOCAL_VAR")) {
                
                String search_term = arglist.get(1)[0].replace("\\u", "\\\\u");
                
                retVal = CONTAINS_OP + "(" + arglist.get(0)[2] + "," + search_term +
                                                          ")" + " > 0";
                
            } else if(arglist.size() == 3 && Integer.valueOf(arglist.get(0)[7]) == 4 && 
                    arglist.get(0)[8].equals("LOCAL_VAR") && Integer.valueOf(arglist.get(2)[7]) == 12) {
                        
                String search_term = arglist.get(1)[0].replace("\\u", "\\\\u");
                
                retVal = CONTAINS_OP + "(" + arglist.get(0)[2] + "," + search_term +
                                    "," + arglist.get(2)[9] + ")" + " > 0";
                        
            } 
            else {
                throw new RDFException ("Invalid invocation of " + fname + ": first argument must be a local variable, second argument must be a plain literal and an optional third argument must be a constant numeric value");
            }
        }
        else if (fname.equals(ORATXT_SCORE)) {
            // The column name is built from the argument's column 9 text, e.g. 1 gives R.ANC$1,
            // the same text textContains passes as its third CONTAINS argument.
            if (arglist.size() == 1 && Integer.valueOf(arglist.get(0)[7]) == 12) {
                retVal = "R.ANC$" + arglist.get(0)[9];
            } else {
                throw new RDFException ("Invalid invocation of " + fname + ": first argument must be a constant numeric value");
            }
        } else if (fname.equals(ORATXT_LIKE)) {
            // Wrap for 4k VARCHAR if EXTENDED_VC is set
            boolean use4kVc = opts.indexOf("EXTENDED_VC=TRUE") >= 0;

            // opts must not be null; its EXTENDED_VC test is a case-sensitive substring match. The
            // DECODE uses column 3 when column 1 is 'UR' or 'URI', otherwise column 2.
            String str = "(DECODE("+arglist.get(0)[1]+
                    ",'UR'," + arglist.get(0)[3] + ",'URI'," +
                    arglist.get(0)[3] + "," + arglist.get(0)[2] + "))";

            if(use4kVc){
                str = QueryUtils.wrapFor4kVc(str);
            }

            retVal = str + " " + LIKE_OP + " " + arglist.get(1)[0];
            if(arglist.size() > 2 && (Integer.valueOf(arglist.get(2)[7]) == 20)){
                // Column 9 includes the quotes, so only the exact text 'i' is accepted; it makes
                // the comparison case-insensitive.
                if(arglist.get(2)[9].equals("'i'")){
                    retVal += " collate binary_ci ";
                } else {
                    throw new RDFException("Invalid invocation of " + fname +
                            ": allowed flags are \"i\"");
                }
            } else if(arglist.size() > 2 && Integer.valueOf(arglist.get(2)[7]) != 20) {
                throw new RDFException("Invalid invocation of " + fname +
                        ": third argument must be a constant plain literal value");
            }
        }
                
        return retVal;
    }

}
