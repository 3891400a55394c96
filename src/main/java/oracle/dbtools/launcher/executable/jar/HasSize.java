package oracle.dbtools.launcher.executable.jar;

/**
 * Something that has a size.
 */
public interface HasSize {
    /** @return the size. */
    int size();
}
