package oracle.dbtools.common.errors;

/**
 * Marks an exception raised because something asked for does not exist.
 */
public interface NotFoundTrait {
}
