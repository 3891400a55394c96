package oracle.ml;

/**
 * The shutdown state of the MongoDB listener.
 */
public interface ShutdownHandler {

    /**
     * True until a shutdown starts.
     */
    boolean running();

    /**
     * Called when a connection goes idle during a shutdown, to see whether it is done.
     */
    void check();
}
