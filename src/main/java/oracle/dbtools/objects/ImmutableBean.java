package oracle.dbtools.objects;

/**
 * Marks a class whose instances do not change once created, so that an object graph may present
 * them as maps of their properties: the values of their public methods without parameters (see
 * {@link Serialize}).
 */
public interface ImmutableBean {
}
