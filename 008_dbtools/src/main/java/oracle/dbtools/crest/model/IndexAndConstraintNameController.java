package oracle.dbtools.crest.model;

public class IndexAndConstraintNameController extends NameSpaceController {
}
