package oracle.dbtools.dbapi.dba.pdb.utils;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells whether a PDB name is the container that the injected connection is currently in.
 */
@Provides
public class PDBVerifierImpl implements PDBVerifier {
  
  // Fields
  private final Connection conn;

  // Defines
  private final String pdbNameColumn = "NAME";
  /**
   * The column is aliased NAME so that the result can be read by that label.
   */
  private final String rawStatement = "select SYS_CONTEXT('USERENV', 'CON_NAME') " + pdbNameColumn + " FROM DUAL";
    
  /**
   * Inject the database connection into this provider.
   *
   * @param conn the database connection
   */
  @Inject
  public PDBVerifierImpl(Connection conn) {
    this.conn = conn;
  }
  
  /**
   * Check if the given PDB name is the current (connected) PDB.
   * 
   * @param pdbName the PDB name to check on
   * 
   * @return true if the name matches the current PDB name
   */
  @Override
  public boolean isCurrentPDB(String pdbName) {
    // Execute the statement.
    boolean isCurrentPDB = false;
    
    try (PreparedStatement stmt = conn.prepareStatement(rawStatement)) {
      // Validate the PDB record.
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          String currentPDBName = rs.getString(pdbNameColumn);
          // The match ignores case. A null name, or a query that returns no row, gives false.
          if (pdbName != null && pdbName.equalsIgnoreCase(currentPDBName)) {
            isCurrentPDB = true;
          }
        }
      }
      
    } catch (SQLException e) {
      // A failed query is reported as a server error.
      throw new InternalServerException(e, new Reason[0]);
    }
    return isCurrentPDB;
  }
}
