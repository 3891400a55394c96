/*
 * Checked exception that carries only a message supplied by the caller.
 */
package oracle.spatial.rdf.client;

public class InvalidResourceException extends Exception {
    public InvalidResourceException(String s)
    {
	super(s);
    }
}
