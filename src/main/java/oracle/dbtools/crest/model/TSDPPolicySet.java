package oracle.dbtools.crest.model;

/**
 * The transparent sensitive data protection policies of a design.
 */
public class TSDPPolicySet extends ModelIDObjectSet {
}
