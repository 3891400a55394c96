package oracle.dbtools.objects;

/**
 * The kinds of {@link ContainerNode}.
 */
public enum ContainerType {
    /** An {@link IterableContainer} */
    ITERABLE,
    /** A {@link MapContainer} */
    MAP
}
