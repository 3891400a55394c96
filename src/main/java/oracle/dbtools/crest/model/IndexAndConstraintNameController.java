package oracle.dbtools.crest.model;

/**
 * The name space of the indexes and constraints of a relational model.
 */
public class IndexAndConstraintNameController extends NameSpaceController {
}
