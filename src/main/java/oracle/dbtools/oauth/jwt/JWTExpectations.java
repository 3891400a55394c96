/*
 * Marker interface with no members.
 */
package oracle.dbtools.oauth.jwt;

public interface   JWTExpectations {
}
