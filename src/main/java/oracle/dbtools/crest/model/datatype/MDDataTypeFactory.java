/*
 * Builds MDDataType objects from a type name plus an optional size, precision and scale. Names are
 * first resolved against two lazily created tables that subclasses fill: flyweights hold shared
 * instances returned as they are, and heavyweights hold classes instantiated on each call through
 * their no-argument constructor. Other names are looked up as native types of dbtype, or of the
 * StorageDesignOraclev12c type when dbtype is unset, and wrapped in user-defined types with
 * precision and scale, with size, or with no parameters. Encoded strings such as "NUMBER,10,2" are
 * split on commas or semicolons and dispatched by their number of parts.
 */
package oracle.dbtools.crest.model.datatype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import oracle.dbtools.crest.model.Messages;
import oracle.dbtools.crest.model.design.LogicalDatatypeSet;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;

/**
 * The contract for creating primitive data types.
 */
public abstract class MDDataTypeFactory implements MDDataTypeNames {
	protected static MDDataTypeFactory instance = null;
	protected static Map instances = new TreeMap();
	protected Map flyweights = null;
	protected Map heavyweights = null;
	public RDBMSType dbtype = null;
	protected MDDataTypeFactory() {
		
	}

	/**
	 * The lookup order is flyweight, then heavyweight, then native type. UNKNOWN, an unresolved
	 * name and any instantiation failure all return null.
	 */
	public MDDataType createType(String name) {
		if (getFlyWeights().containsKey(name)) {
			try {
				return (MDDataType) getFlyWeights().get(name);
			} catch (Exception e) {
				return null;
			}
		} else if (getHeavyWeights().containsKey(name)) {
			try {
				return (MDDataType) ((Class) getHeavyWeights().get(name))
						.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				return null;
			}
		}
		
		else if (!LogicalDatatypeSet.UNKNOWN.equalsIgnoreCase(name)){
			RDBMSType type=dbtype;
			if (type==null) type=StorageDesignOraclev12c.RDBMS_TYPE;
			NativeDBType nt = StandardDatatypeNames.getNativeDBType(type, name);
		        // Precision is checked before size here, so a native type with both becomes a
		        // precision/scale type. A native type without scale gets scale turned off.
		        if (nt!=null && nt.isHasPrecision()){
					MDUserDefined_PS dt = new MDUserDefined_PS(name);
					if (!nt.isHasScale()){
						dt.setHasScale(false);
					}
					return dt;
				}else if (nt!=null && nt.isHasSize()){
					return new MDUserDefined_Sized(name);
				}   	else  if (nt!=null){
			       	   return new MDUserDefined_NoParams(name);
	   			}   	
		 } 
		return null;
	}

	public MDDataType createStringEncodedType(String coded) {
		String[] parts = tokenize(coded);
		return createStringEncodedType(parts);
	}

    /**
     * The input {"VARCHAR2","20 BYTE"} keeps "20 BYTE" whole as the size. The literal "size"
     * becomes "0". Zero parts, for example from an empty string, or more than three parts throw a
     * RuntimeException.
     */
    public MDDataType createStringEncodedType(String[] parts) {
        switch (parts.length) {
        case 1:
            return createType(parts[0]);
        case 2:
            String numeric = parts[1];
            if ((numeric.indexOf(' ') > 0)) {
                String[] parts_n = numeric.split(" ");
                if ((parts_n.length == 2) && (parts_n[1].equalsIgnoreCase("BYTE") || parts_n[1].equalsIgnoreCase("CHAR"))) {
                    return createType(parts[0], numeric);
                }
            }
            if ("size".equals(numeric)) {
                return createType(parts[0],"0");
            }
            return createType(parts[0], parts[1]);
        case 3:
            return createType(parts[0], parts[1], parts[2]);
        default:
            throw new RuntimeException(Messages.getString("MDDataTypeFactory.Expected1to3Parts"));
        }
    }
    
    /**
     * Both an unparsable value and a -1 result from parseSize give 0.
     */
    public static int parseSafely(String numeric) {
        try {
            int size = AbstractDataType.parseSize(numeric.trim());
            if (size == -1) {
                return 0;
            } else {
                return size;
            }   
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

	/**
	 * A NumberFormatException is rethrown as a RuntimeException, and a null argument throws
	 * NullPointerException from trim.
	 */
	public static int parse(String numeric) {
		try {
			return Integer.parseInt(numeric.trim());
		} catch (NumberFormatException nfe) {
			throw new RuntimeException(nfe.toString());
		}
	}

	/**
	 * Empty tokens are dropped, so "NUMBER,,10" yields {"NUMBER","10"}, and each token is trimmed.
	 */
	public static String[] tokenize(String coded) {
		List list = new ArrayList();
		StringTokenizer tok = new StringTokenizer(coded, ",;", false);
		while (tok.hasMoreTokens()) {
			list.add(tok.nextToken().trim());
		}
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * The map is assigned before initFlyWeights runs, so the subclass can fill it through the
	 * field or through this getter without recursing.
	 */
	protected Map getFlyWeights() {
		if (flyweights == null) {
			flyweights = new TreeMap();
			initFlyWeights();
		}
		return flyweights;
	}

	protected Map getHeavyWeights() {
		if (heavyweights == null) {
			heavyweights = new TreeMap();
			initHeavyWeights();
		}
		return heavyweights;
	}
	/**
	 * Both "abc" and null return 0, because Integer.parseInt(null) throws NumberFormatException.
	 */
	public static int stringToInt(String string) {
    	int pr=0;
    	try {
    		pr = Integer.parseInt(string);
    	}
    	catch (NumberFormatException e){
    		
    	}
		return pr;
	}

	abstract protected void initFlyWeights();

	abstract protected void initHeavyWeights();

	public abstract MDDataType createType(String name, String size);

	public MDDataType createUDNativeType(String name, String size) {
		if (!LogicalDatatypeSet.UNKNOWN.equalsIgnoreCase(name)){
		
			RDBMSType type=dbtype;
			if (type==null) type=StorageDesignOraclev12c.RDBMS_TYPE;
			NativeDBType nt = StandardDatatypeNames.getNativeDBType(type, name);

			// Unlike createType(name), this method checks size before precision, and for a
			// precision type the size string is parsed as the precision, giving 0 when it is not a
			// number.
			if (nt!=null && nt.isHasSize()){
				MDDataType dt = new MDUserDefined_Sized(name);
				dt.setSize(size);
				return dt;
			} else if (nt!=null && nt.isHasPrecision()){
				MDDataType dt = new MDUserDefined_PS(name);
				dt.setPrecision(parseSafely(size));
				return dt;				
			}else  if (nt!=null){
		       	   return new MDUserDefined_NoParams(name);
			}
		}
		return null;
	}

	public MDDataType createUDNativeType(String name, int precision, int scale) {
		if (!LogicalDatatypeSet.UNKNOWN.equalsIgnoreCase(name)) {
			RDBMSType type = dbtype;
			if (type == null)
				type = StorageDesignOraclev12c.RDBMS_TYPE;
			NativeDBType nt = StandardDatatypeNames.getNativeDBType(type, name);

			if (nt != null && nt.isHasPrecision()) {
				MDUserDefined_PS dt = new MDUserDefined_PS(name);
				dt.setPrecision(precision);
				dt.setScale(scale);
				return dt;
			} else if (nt != null) {
				return new MDUserDefined_NoParams(name);
			}
		}
		return null;
	}

	/**
	 * An unparsable or null precision falls back to getMaxPrecision, and an unparsable scale falls
	 * back to 0. For example, ("NUMBER","x","2") becomes precision 38 and scale 2.
	 */
	public MDDataType createType(String name, String precision, String scale) {
		int prec = getMaxPrecision(name);
		try {
			prec = Integer.valueOf(precision);
		} catch (Exception e) {
		}
		int sc = 0;
		try {
			sc = Integer.valueOf(scale);
		} catch (Exception e) {
		}
		return createType(name, prec, sc);
	}

	public abstract MDDataType createType(String name, int precision, int scale);
	
	public RDBMSType getRDBMSType() {
		return dbtype;
	}
	public void setRDBMSType(RDBMSType dbtype) {
		this.dbtype = dbtype;
	}

	/**
	 * TIMESTAMP gives 9 and FLOAT gives 126. The "NUM" and "FLOAT" checks are case-sensitive,
	 * while TIMES and INTERVAL are matched on the upper-cased name, so "float" gives 38.
	 */
	public int getMaxPrecision(String type) {
	    String tupper = type.toUpperCase();
		if (type.startsWith("NUM")) {
			return 38;
		}
		if (tupper.startsWith("TIMES") || tupper.startsWith("INTERVAL")) {
			return 9;
		}
		if (type.equals("FLOAT")) {
			return 126;
		}
		return 38;

	}
}
