package oracle.dbtools.crest.model;

/**
 * The sub policies of the transparent sensitive data protection policies of a design.
 */
public class TSDPSubPolicySet extends ModelIDObjectSet {
}
