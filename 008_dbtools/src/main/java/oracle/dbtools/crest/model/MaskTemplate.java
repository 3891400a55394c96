package oracle.dbtools.crest.model;

public class MaskTemplate extends ModelIDObject {
}
