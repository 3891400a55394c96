package oracle.dbtools.mle_js;

/**
 * Property key names. MLEEnvironment lists ENV_OWNER, ENV_NAME and LANGUAGE_OPTIONS; EnvImport
 * lists IMPORT_NAME, MODULE_OWNER and MODULE_NAME.
 * <p>
 * Key names shared by the MLE code. Each constant's value is its own name, so a renamed constant
 * has to keep its string in step.
 */
public interface MLEConstants {
    public static final String MODULE_OWNER = "MODULE_OWNER";
    public static final String MODULE_NAME = "MODULE_NAME";
    public static final String MODULE = "MODULE";
    public static final String VERSION = "VERSION";
    public static final String METADATA = "METADATA";
    public static final String ENV_OWNER = "ENV_OWNER";
    public static final String ENV_NAME = "ENV_NAME";
    public static final String LANGUAGE_OPTIONS = "LANGUAGE_OPTIONS";
    public static final String IMPORT_NAME = "IMPORT_NAME";
    public static final String POSITION ="POSITION";
    public static final String DATA_TYPE ="DATA_TYPE";
    public static final String ARGUMENT_NAME = "ARGUMENT_NAME";
    public static final String USER_METADATA = "USER_METADATA";
    public static final String USER_META_GUID = "USER_META_GUID";

}
