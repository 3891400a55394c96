package oracle.dbtools.crest.imports;

public class DDLFileStamp {
}
