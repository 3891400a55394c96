// Stand-in for the vendor connection pool's ConnectionAffinityCallback: only the members this program calls.
package oracle.ucp;

/**
 * Ties the borrows of a request to one instance of a clustered database; the program only registers
 * and removes it.
 */
public interface ConnectionAffinityCallback {
}
