package oracle.dbtools.crest.model;

/**
 * The name space of the tables and views of a relational model. Names are checked against the
 * model's sets, so it keeps nothing itself.
 */
public class NameSpaceController {
}
