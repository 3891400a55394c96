package oracle.dbtools.crest.model;

public class TSDPSubPolicySet extends ModelIDObjectSet {
}
