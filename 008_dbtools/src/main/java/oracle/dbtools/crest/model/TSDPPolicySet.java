package oracle.dbtools.crest.model;

public class TSDPPolicySet extends ModelIDObjectSet {
}
