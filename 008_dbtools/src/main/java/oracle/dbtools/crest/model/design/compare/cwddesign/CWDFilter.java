package oracle.dbtools.crest.model.design.compare.cwddesign;

public class CWDFilter {
}
