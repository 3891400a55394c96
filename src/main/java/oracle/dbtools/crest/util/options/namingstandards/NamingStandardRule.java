package oracle.dbtools.crest.util.options.namingstandards;

/**
 * The naming standard of a design. Designs made here use no naming standard, so it carries no
 * rules.
 */
public class NamingStandardRule {
}
