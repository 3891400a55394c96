package oracle.dbtools.mle_js;

/**
 * Key names shared by the MLE code. Each constant's value is its own name, so a renamed constant
 * has to keep its string in step.
 */
public interface MLEConstants {
    public final static String MODULE_OWNER              = "MODULE_OWNER";
    public final static String MODULE_NAME               = "MODULE_NAME";
    public final static String MODULE                    = "MODULE";
    public final static String VERSION                   = "VERSION";
    public final static String METADATA                  = "METADATA";
    public final static String ENV_OWNER                 = "ENV_OWNER";
    public final static String ENV_NAME                  = "ENV_NAME";
    public final static String LANGUAGE_OPTIONS          = "LANGUAGE_OPTIONS";
    public final static String IMPORT_NAME               = "IMPORT_NAME";
    public final static String POSITION                  = "POSITION";
    public final static String DATA_TYPE                 = "DATA_TYPE";
    public final static String ARGUMENT_NAME             = "ARGUMENT_NAME";
}
