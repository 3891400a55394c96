/*
 * Kinds of database objects that resources can be generated for.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

public enum JDBCObjectType {
	TABLE, VIEW, DUALITY_VIEW, FUNCTION, PROCEDURE, PACKAGE;
}
