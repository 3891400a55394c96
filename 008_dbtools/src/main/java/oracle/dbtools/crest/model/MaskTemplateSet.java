package oracle.dbtools.crest.model;

public class MaskTemplateSet extends ModelIDObjectSet {
}
