// Stand-in for the imaging API's CompositeDescriptor: only the members this program calls.
package javax.media.jai.operator;

/**
 * The parameters of the composite operation.
 */
public class CompositeDescriptor {

    /** The result gets the combined alpha as its last band. */
    public static final String DESTINATION_ALPHA_LAST = "DESTINATION_ALPHA_LAST";

    private CompositeDescriptor() {
    }
}
