/*
 * Turns a snapshot request into the SQL text of one or two ALTER PLUGGABLE DATABASE statements.
 * Jackson builds the request through the Builder, whose set-prefixed setters check each value as
 * it arrives, and build copies the builder's fields across. The operation field stays mutable so
 * callers can set it to an HTTP method name after construction. createQuery must run after that,
 * because it picks the statement by comparing operation with the POST, DELETE and PUT method
 * names.
 */
package oracle.dbtools.dbapi.pdbsnapshot;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.util.ParameterValidateHelper;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

@JsonDeserialize(builder = PdbSnapshotRequest.Builder.class)
public class PdbSnapshotRequest {

  private final String snapshotName;
  private final String maxSnapshot;
  private String operation;
  private final String snapshotMode;
  private final Boolean getScript;

  public static final String SNAPSHOT_NAME = "snapshotName";
  public static final String MAX_PDB_SNAPSHOT = "maxSnapshots";
  public static final String SNAPSHOT_MODE = "snapshotMode";
  public static final String GET_SCRIPT = "getScript";

  public PdbSnapshotRequest(PdbSnapshotRequest.Builder builder) {
    this.snapshotName = builder.snapshotName;
    this.maxSnapshot = builder.maxSnapshot;
    this.operation = builder.operation;
    this.snapshotMode = builder.snapshotMode;
    this.getScript = builder.getScript;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  public String getOperation() {
    return this.operation;
  }

  public Boolean getGetScript() {
    return getScript;
  }

  public StringBuilder createQuery() {
    StringBuilder sb = new StringBuilder();

    // Calling equals on the constant lets a null or unknown operation fall through every branch,
    // leaving only the trailing newline and tab.
    if (HttpMethod.POST.method().equals(operation)) {
      // Create a new snapshot
      sb.append("ALTER PLUGGABLE DATABASE SNAPSHOT ");

      // Without a name the statement has none, so a POST yields "ALTER PLUGGABLE DATABASE SNAPSHOT
      // ;" followed by the break.
      if (snapshotName != null)
        sb.append(snapshotName);
      sb.append(";");

    } else if (HttpMethod.DELETE.method().equals(operation)) {
      // Delete snapshot
      sb.append("ALTER PLUGGABLE DATABASE DROP SNAPSHOT ");
      sb.append(snapshotName);
      sb.append(";");

    } else if (HttpMethod.PUT.method().equals(operation)) {
      // Update MAX_PDB_SNAPSHOTS
      if (maxSnapshot != null) {
        sb.append("ALTER PLUGGABLE DATABASE ");
        sb.append("SET MAX_PDB_SNAPSHOTS=" + maxSnapshot);
        sb.append(";");
        // A break separates the two statements only when both are written. With maxSnapshot "5"
        // and a mode M, the text is the SET MAX_PDB_SNAPSHOTS=5 statement, a break, the SNAPSHOT
        // MODE M statement, then the final break.
        if (snapshotMode != null)
          addSqlBreak(sb);
      }

      // Update Snapshot Mode
      if (snapshotMode != null) {
        sb.append("ALTER PLUGGABLE DATABASE ");
        sb.append("SNAPSHOT MODE " + snapshotMode);
        sb.append(";");
      }
    }
    // Add newline and tab
    addSqlBreak(sb);

    return sb;
  }

  private void addSqlBreak(StringBuilder sb) {
    sb.append("\n");
    sb.append("\t");
  }

  @JsonPOJOBuilder(withPrefix = "set")
  public static class Builder {
    private String maxSnapshot;
    private String snapshotMode;
    private String operation;
    private String snapshotName;
    private Boolean getScript;

    /**
     * Sets max pdb snapshot.
     * 
     * The value must parse as an integer.
     */
    public PdbSnapshotRequest.Builder setMaxSnapshot(String value) {
      try {
        // The parse only checks the text: its result is dropped and the original string is stored.
        // A null, "abc" or "3000000000" (beyond int range) throws, and each becomes a
        // BadRequestException naming maxSnapshots.
        Integer.parseInt(value);
      } catch (Exception e) {
        throw new BadRequestException(
            Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                "Invalid request parameters", PdbSnapshotRequest.MAX_PDB_SNAPSHOT)));
      }
      maxSnapshot = value;
      return this;
    }

    /**
     * Sets snapshot name.
     */
    public PdbSnapshotRequest.Builder setSnapshotName(String value) {
      // A null is ignored rather than stored, so a fresh builder keeps snapshotName null.
      if (value != null) {
        ParameterValidateHelper.validateRestrictNames(value, PdbSnapshotRequest.SNAPSHOT_NAME);
        snapshotName = value;
      }
      return this;
    }

    /**
     * Sets snapshot mode.
     */
    public PdbSnapshotRequest.Builder setSnapshotMode(String value) {
      if (value != null) {
        ParameterValidateHelper.validateMode(value, PdbSnapshotRequest.SNAPSHOT_MODE);
        snapshotMode = value;
      }
      return this;
    }

    /**
     * Sets request operation.
     */
    public PdbSnapshotRequest.Builder setOperation(String value) {
      operation = value;
      return this;
    }

    /**
     * Set get script flag.
     */
    public PdbSnapshotRequest.Builder setGetScript(Boolean value) {
      getScript = value;
      return this;
    }

    public PdbSnapshotRequest build() {
      return new PdbSnapshotRequest(this);
    }
  }
}
