package oracle.dbtools.crest.util.options.namingstandards;

public class NamingStandardRule {
}
