package oracle.dbtools.crest.model;

public class NameSpaceController {
}
