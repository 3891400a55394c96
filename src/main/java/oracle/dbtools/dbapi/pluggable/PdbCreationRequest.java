/*
 * Holds the parameters for creating a pluggable database. Jackson maps snake_case JSON keys onto
 * the Builder's set-prefixed setters, which validate values and count the options that exclude
 * each other. build then requires a new PDB name, refuses conflicting choices and attaches a
 * generated job name before copying everything into the immutable request. The getters for
 * name-conversion and file-destination values return them with single quotes multiplied, ready to
 * embed in SQL. Most other getters return fields unchanged.
 */
package oracle.dbtools.dbapi.pluggable;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.util.ParameterValidateHelper;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

@JsonDeserialize(builder = PdbCreationRequest.Builder.class)
public class PdbCreationRequest {

  private final String newPdbName;
  private final String adminUser;
  private final String adminPassword;
  private final String roles;
  private final String sourcePdbName;
  private final String snapshotName;
  private final String snapshotScn;
  private final String snapshotTimestamp;
  private final boolean asClone;
  private final String xmlFileName;
  private final String sourceFileNameConvert;
  private final String xmlFileAction;
  private final String keystorePassword;
  private final String fileNameConvert;
  private final String serviceNameConvert;
  private final boolean tempFileReuse;
  private final String createFileDest;
  private final boolean snapshotCopy;
  private final boolean noData;
  private final String storage;
  private final boolean dryrun;
  private final boolean openPdb;
  private final String jobName;
  private final boolean jobStatus;

  // Parameter Names
  public static final String PDB_REQUEST = "PDB payload";
  /**
   * These names match the JSON keys produced by the Builder's snake_case strategy. Each is passed
   * with the value being checked to ParameterValidateHelper or into error messages.
   */
  public static final String NEW_PDB_NAME = "new_pdb_name";
  public static final String SOURCE_PDB_NAME = "source_pdb_name";
  public static final String FILE_NAME_CONVERT = "file_name_convert";
  public static final String SOURCE_FILE_NAME_CONVERT = "source_file_name_convert";
  public static final String SERVICE_NAME_CONVERT = "service_name_convert";
  private static final String SNAPSHOT_NAME = "snapshot_name";
  public static final String STORAGE = "storage";
  public static final String XML_FILE_NAME = "xml_file_name";
  public static final String ADMIN_PSD = "admin_psd";

  public PdbCreationRequest(PdbCreationRequest.Builder builder) {
    this.newPdbName = builder.newPdbName;
    this.adminUser = builder.adminUser;
    this.adminPassword = builder.adminPassword;
    this.roles = builder.roles;
    this.sourcePdbName = builder.sourcePdbName;
    this.snapshotName = builder.snapshotName;
    this.snapshotScn = builder.snapshotScn;
    this.snapshotTimestamp = builder.snapshotTimestamp;
    this.asClone = builder.asClone;
    this.xmlFileName = builder.xmlFileName;
    this.sourceFileNameConvert = builder.sourceFileNameConvert;
    this.xmlFileAction = builder.xmlFileAction;
    this.keystorePassword = builder.keystorePassword;
    this.fileNameConvert = builder.fileNameConvert;
    this.serviceNameConvert = builder.serviceNameConvert;
    this.createFileDest = builder.createFileDest;
    this.tempFileReuse = builder.tempFileReuse;
    this.snapshotCopy = builder.snapshotCopy;
    this.noData = builder.noData;
    this.storage = builder.storage;
    this.dryrun = builder.dryrun;
    this.openPdb = builder.openPdb;
    this.jobName = builder.jobName;
    this.jobStatus = builder.jobStatus;
  }

  public String getNewPdbName() {
    return newPdbName;
  }

  public String getSourcePdbName() {
    return sourcePdbName;
  }

  public String getFileNameConvert() {
    // Each single quote becomes four, which is one quote doubled for each of two nested SQL string
    // literals. For example "'a','b'" returns "''''a'''',''''b''''", and null comes back as null.
    if (fileNameConvert != null) {
      // Return fileNameConvert with each single quote replaced by four single quotes
      return this.fileNameConvert.replaceAll("'", "''''");
    } else {
      return this.fileNameConvert;
    }

  }

  public String getStorage() {
    return this.storage;
  }

  public boolean isDryrun() {
    return this.dryrun;
  }

  public boolean isSnapshotCopy() {
    return this.snapshotCopy;
  }

  public String getSnapshotName() {
    return this.snapshotName;
  }

  public String getSnapshotScn() {
    return this.snapshotScn;
  }

  public String getSnapshotTimestamp() {
    return this.snapshotTimestamp;
  }

  public boolean isOpenPdb() {
    return openPdb;
  }

  public String getAdminUser() {
    return adminUser;
  }

  public String getAdminPassword() {
    return adminPassword;
  }

  public boolean isNoData() {
    return noData;
  }

  public String getRoles() {
    return roles;
  }

  public boolean isAsClone() {
    return asClone;
  }

  public String getXmlFileName() {
    return xmlFileName;
  }

  /**
   * Same four-quote escaping as getFileNameConvert.
   */
  public String getSourceFileNameConvert() {
    if (sourceFileNameConvert != null) {
      // Return sourceFileNameConvert with each single quote replaced by four single quotes
      return this.sourceFileNameConvert.replaceAll("'", "''''");
    } else {
      return this.sourceFileNameConvert;
    }
  }

  public String getXmlFileAction() {
    return xmlFileAction;
  }

  public String getKeystorePassword() {
    return keystorePassword;
  }

  /**
   * Same four-quote escaping as getFileNameConvert.
   */
  public String getServiceNameConvert() {
    if (serviceNameConvert != null) {
      // Return serviceNameConvert with each single quote replaced by four single quotes
      return this.serviceNameConvert.replaceAll("'", "''''");
    } else {
      return this.serviceNameConvert;
    }
  }

  public boolean isTempFileReuse() {
    return tempFileReuse;
  }

  public String getJobName() {
    return jobName;
  }

  public boolean getJobStatus() {
    return jobStatus;
  }

  /***
   * Returns a formatted String for the createFileDest String that is used to construct the
   * query and sent to the server. A value without single quotes gets "''''" added to the
   * beginning and ending; null and NONE are returned unchanged.
   * 
   * @return the formatted createFileDest
   */
  public String getCreateFileDest() {
    // Null and "none" in any letter case come back unchanged. "/u01/data" becomes
    // "''''/u01/data''''", and "'/u01/data'" reaches the same result through the quote
    // replacement, so quoted and unquoted input end alike.
    if (createFileDest != null && !createFileDest.equalsIgnoreCase("NONE")) {
      if (createFileDest.contains("'")) {
        // Format the createFileDest string with four "'" per a single "'"
        return this.createFileDest.replaceAll("'", "''''");
      } else {
        // Format the createFileDest by putting four "'" on the beginning and ending
        return "''''" + this.createFileDest + "''''";
      }
    } else {
      return this.createFileDest;
    }
  }

  /**
   * A key absent from the body leaves its field at the default. For flags that is false, except
   * openPdb and jobStatus, which start true.
   */
  @JsonPOJOBuilder(withPrefix = "set")
  @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
  public static class Builder {
    private String newPdbName;
    private String sourcePdbName;
    private String fileNameConvert;
    private String storage;
    private boolean dryrun;
    private boolean snapshotCopy;
    private String snapshotName;
    private String snapshotScn;
    private String snapshotTimestamp;
    private boolean openPdb = true;
    private String adminUser;
    private String adminPassword;
    private boolean noData;
    public String roles;
    /**
     * pdbMethods counts the creation methods (source PDB, admin user, XML file), and
     * snapshotInfoCount counts the snapshot selectors (name, SCN, timestamp). build accepts at
     * most one of each.
     */
    private int pdbMethods;
    private int snapshotInfoCount;
    public boolean asClone;
    public String xmlFileName;
    public String sourceFileNameConvert;
    public String xmlFileAction;
    public String keystorePassword;
    public String serviceNameConvert;
    public boolean tempFileReuse;
    private String jobName;
    private boolean jobStatus = true;
    public String createFileDest;

    // variables for jobName generation
    private final String DATA_FOR_RANDOM_STRING = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Job names are this prefix, then 16 characters drawn from the lowercase letters and digits,
     * then a 14-digit timestamp: 36 characters in all.
     */
    private final String JOB_NAME_PREFIX = "DBAPI_";
    private final int JOB_NAME_RANDOM_LENGTH = 16;
    private final DateTimeFormatter JOB_NAME_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public Builder setNewPdbName(String value) {
      if (value != null) {
        ParameterValidateHelper.validateRestrictNames(value, PdbCreationRequest.NEW_PDB_NAME);
        newPdbName = value;
      }
      return this;
    }

    public Builder setSourcePdbName(String value) {
      if (value != null) {
        ParameterValidateHelper.validateRestrictNames(value, PdbCreationRequest.SOURCE_PDB_NAME);
        sourcePdbName = value;
        // Counted only when non-null, so an explicit null source_pdb_name uses no creation method.
        ++pdbMethods;
      }
      return this;
    }

    public Builder setFileNameConvert(String value) {
      if (value != null) {
        ParameterValidateHelper.validateFileNameConversion(value, PdbCreationRequest.FILE_NAME_CONVERT);
        fileNameConvert = value;
      }
      return this;
    }

    public Builder setStorage(String value) {
      if (value != null) {
        ParameterValidateHelper.validateEntireStorage(value, PdbCreationRequest.STORAGE);
        storage = value;
      }
      return this;
    }

    public Builder setDryrun(boolean value) {
      dryrun = value;
      return this;
    }

    public Builder setSnapshotName(String value) {
      if (value != null) {
        ParameterValidateHelper.validateRestrictNames(value, PdbCreationRequest.SNAPSHOT_NAME);
        snapshotName = value;
        ++snapshotInfoCount;
      }
      return this;
    }

    /**
     * The SCN is stored without validation, and the timestamp only refuses a quote, which would end
     * the literal of the job's action; only their presence is counted.
     */
    public Builder setSnapshotScn(String value) {
      if (value != null) {
        snapshotScn = value;
        ++snapshotInfoCount;
      }

      return this;
    }

    public Builder setSnapshotTimestamp(String value) {
      if (value != null) {
        if (value.indexOf('\'') >= 0) {
          throw new BadRequestException(Reason.reason("request",
              new TranslatableMessage(DBAPIMessages.class, "SnapshotInfoInvalid", "Invalid request parameters")));
        }
        snapshotTimestamp = value;
        ++snapshotInfoCount;
      }
      return this;
    }

    public Builder setOpenPdb(boolean value) {
      openPdb = value;
      return this;
    }

    public Builder setSnapshotCopy(boolean value) {
      snapshotCopy = value;
      return this;
    }

    public Builder setAdminUser(String value) {
      adminUser = value;
      // Counted even when the value is null, so an admin_user key present with null still takes
      // the single creation method.
      ++pdbMethods;
      return this;
    }

    public Builder setAdminPassword(String value) {
      ParameterValidateHelper.validateAdminPwd(value, PdbCreationRequest.ADMIN_PSD);
      adminPassword = value;
      return this;
    }

    public Builder setNoData(boolean value) {
      noData = value;
      return this;
    }

    public Builder setRoles(String value) {
      roles = value;
      return this;
    }

    public Builder setAsClone(boolean value) {
      asClone = value;
      return this;
    }

    public Builder setXmlFileName(String entireValue) {
      if (entireValue != null) {
        ParameterValidateHelper.validateXmlFile(entireValue, PdbCreationRequest.XML_FILE_NAME);
        xmlFileName = entireValue;
        ++pdbMethods;
      }
      return this;
    }

    public Builder setSourceFileNameConvert(String value) {
      // Unlike setFileNameConvert, a null value is passed to the helper rather than skipped.
      ParameterValidateHelper.validateFileNameConversion(value, PdbCreationRequest.SOURCE_FILE_NAME_CONVERT);
      sourceFileNameConvert = value;
      return this;
    }

    public Builder setXmlFileAction(String value) {
      xmlFileAction = value;
      return this;
    }

    public Builder setKeystorePassword(String value) {
      keystorePassword = value;
      return this;
    }

    public Builder setServiceNameConvert(String value) {
      ParameterValidateHelper.validateServiceNameConvert(value, PdbCreationRequest.SERVICE_NAME_CONVERT);
      serviceNameConvert = value;
      return this;
    }

    public Builder setTempFileReuse(boolean value) {
      tempFileReuse = value;
      return this;
    }

    public Builder setPdbMethods(int value) {
      pdbMethods = value;
      return this;
    }

    public Builder setJobStatus(boolean value) {
      jobStatus = value;
      return this;
    }

    public void setCreateFileDest(String value) {
      createFileDest = value;
    }

    public PdbCreationRequest build() {

      if (newPdbName == null) {
        throw new BadRequestException(
            Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "ParameterIsRequired",
                "Invalid request parameters", PdbCreationRequest.NEW_PDB_NAME)));
      }

      // Examples: source_pdb_name with xml_file_name gives pdbMethods 2, and snapshot_name with
      // snapshot_scn gives snapshotInfoCount 2. Both, like keystore_password sent together with
      // admin_password, fail with TooManyPdbParameters.
      if (pdbMethods > 1 || snapshotInfoCount > 1 || (keystorePassword != null && adminPassword != null)) {
        throw new BadRequestException(
            Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                "TooManyPdbParameters", "Invalid request parameters")));
      }

      // A new name is generated on every build and uppercased, so the random lowercase letters end
      // up uppercase. Two builds from one builder get different random parts.
      jobName = generateJobName().toUpperCase();
      return new PdbCreationRequest(this);
    }

    /**
     * Generates job name for Pdb create job
     * 
     * @return Job name as string
     */
    public String generateJobName() {
      StringBuilder sb = new StringBuilder();

      // generate random part
      sb.append(JOB_NAME_PREFIX);
      // Each of the 16 positions picks from the 36 characters, since nextInt(36) returns 0 to 35.
      for (int i = 0; i < JOB_NAME_RANDOM_LENGTH; i++) {
        Random random = new Random();
        int rndCharAt = random.nextInt(DATA_FOR_RANDOM_STRING.length());
        char rndChar = DATA_FOR_RANDOM_STRING.charAt(rndCharAt);
        sb.append(rndChar);
      }

      // Add date-time part
      String jobNameTimestamp = LocalDateTime.now().format(JOB_NAME_TIMESTAMP_FORMATTER);
      sb.append(jobNameTimestamp);
      return sb.toString();
    }
  }
}
