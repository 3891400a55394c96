package oracle.dbtools.crest.imports.metadata.oracle;

/**
 * Keys of the options map that tells the schema DDL generators which kinds of objects and which
 * clauses to include.
 */
public interface DDLOptions {

    String OPT_TABLES = "tables"; //NOT !10n
    String OPT_VIEWS = "views"; //NOT !10n
    String OPT_INDEXES = "indexes"; //NOT !10n
    String OPT_TRIGGERS = "triggers"; //NOT !10n
    String OPT_CONSTRAINTS = "constraints"; //NOT !10n
    String OPT_MVIEWS = "mviews"; //NOT !10n
    String OPT_MVLOGS = "mvlogs"; //NOT !10n
    String OPT_TYPES = "types"; //NOT !10n
    String OPT_SEQUENCES = "seq"; //NOT !10n
    String OPT_SYNONYMS = "syn"; //NOT !10n
    String OPT_PUBLIC_SYNONYMS = "psyn"; //NOT !10n
    String OPT_PACKAGES = "pack"; //NOT !10n
    String OPT_PROCEDURES = "proc"; //NOT !10n
    String OPT_FUNCTIONS = "func"; //NOT !10n
    String OPT_CLUSTERS = "clust"; //NOT !10n
    String OPT_DIMENSIONS = "dim"; //NOT !10n
    String OPT_OBJECT_GRANTS = "obj_grants"; //NOT !10n
    String OPT_PARTITIONS = "partitions"; //NOT !10n
    String OPT_COMMENTS = "comments"; //NOT !10n
    String OPT_STORAGE = "storage"; //NOT !10n
    String OPT_TABLESPACE = "tablespace"; //NOT !10n
    String OPT_LOGGING = "logging"; //NOT !10n
    String OPT_SHOW_SCHEMA = "showschema"; //NOT !10n
    String OPT_PROMPT = "prompt"; //NOT !10n
}
