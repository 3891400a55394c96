/*
 * Holds the validated parameters for creating a pluggable database from a snapshot and turns them
 * into the text of a PL/SQL EXECUTE IMMEDIATE statement. Values arrive in one of two ways: Jackson
 * calls the set-prefixed Builder methods, or buildPdbCreationEntity reads a map of char arrays.
 * Each setter validates its value and throws BadRequestException when the value is bad.
 * getCreateFromSnapshotQuery then checks the snapshot rules and builds the DDL text, which names
 * every value only by a :g__ placeholder, so the caller must supply values under those names.
 */
package oracle.dbtools.dbapi.pdbsnapshot;

import static oracle.dbtools.http.errors.Reason.reason;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.util.ParameterValidateHelper;
import oracle.dbtools.http.errors.BadRequestException;

/**
 * POJO class used for http request body parsing for PDB management endpoints (PDB creation, cloning, etc...)
 */
@JsonDeserialize(builder = PdbRequest.Builder.class)
public class PdbRequest {
    /**
     * String fields keep the text as it was given, after setter validation. The generated query
     * refers to them only through their :g__ placeholder names.
     */
    private final String pdbName;
    private final String sourcePdbName;
    private final String snapshotName;
    private final String snapshotMode;
    /**
     * Boolean fields are null when not supplied, and getCreateFromSnapshotQuery treats null the
     * same as false.
     */
    private final Boolean unlimitedStorage;
    private final Boolean reuseTempFile;
    private final String totalSize;
    private final String tempSize;
    private final String createFileDest;
    private final String snapshotScn;
    private final String snapshotTimestamp;
    private final String filenameConversion;
    private final String serviceNameConvert;
    /**
     * When true, getCreateFromSnapshotQuery rejects the request.
     */
    private final Boolean snapshotCopy;
    /**
     * Keys used to read values in buildPdbCreationEntity. They are also passed to the validators
     * as the parameter name. The new PDB comes from clonePDBName and the source from pdb_name.
     */
    public static final String NEW_PDB_NAME = "clonePDBName";
    public static final String SOURCE_PDB_NAME = "pdb_name";
    public static final String SNAPSHOT_NAME = "snapshotName";
    public static final String SNAPSHOT_SCN = "snapshotScn";
    public static final String SNAPSHOT_TIMESTAMP = "snapshotTimestamp";
    public static final String SNAPSHOT_MODE = "snapshotMode";
    public static final String CREATE_FILE_DEST = "sparseClonePath";
    public static final String UNLIMITED_STORAGE = "unlimitedStorage";
    public static final String REUSE_TEMP_FILE = "reuseTempFile";
    public static final String TOTAL_SIZE = "totalSize";
    public static final String TEMP_SIZE = "tempSize";
    public static final String FILENAME_CONVERSION = "fileNameConversion";
    public static final String SNAPSHOT_COPY = "snapshotCopy";
    public static final String SERVICE_NAME_CONVERT = "serviceNameConvert";


    /**
     * Copies the builder fields as they are and never throws. All checking happens in the Builder
     * setters and in getCreateFromSnapshotQuery.
     */
    public PdbRequest(Builder builder) {
        this.pdbName = builder.pdbName;
        this.sourcePdbName = builder.sourcePdbName;
        this.snapshotName = builder.snapshotName;
        this.snapshotScn = builder.snapshotScn;
        this.snapshotTimestamp = builder.snapshotTimestamp;
        this.snapshotMode = builder.snapshotMode;
        this.unlimitedStorage = builder.unlimitedStorage;
        this.reuseTempFile = builder.reuseTempFile;
        this.totalSize = builder.totalSize;
        this.tempSize = builder.tempSize;
        this.createFileDest = builder.createFileDest;
        this.filenameConversion = builder.filenameConversion;
        this.snapshotCopy = builder.snapshotCopy;
        this.serviceNameConvert = builder.serviceNameConvert;
    }

    /**
     * Refills a new builder through the validating setters. It throws BadRequestException if
     * pdbName is null, because setPdbName rejects null.
     */
    public Builder modify() {
        return new Builder(this);
    }

    public String getPdbName() {
        return this.pdbName;
    }

    public String getSourcePdbName() {
        return this.sourcePdbName;
    }

    public Boolean getUnlimitedStorage() {
        return this.unlimitedStorage;
    }

    public Boolean getReuseTempFile() {
        return this.reuseTempFile;
    }

    public String getTotalSize() {
        return this.totalSize;
    }

    public String getTempSize() {
        return this.tempSize;
    }


    public String getFilenameConversion() {
        return this.filenameConversion;
    }

    public String getServiceNameConvert() { return this.serviceNameConvert; }

    public String getSnapshotName() {
        return this.snapshotName;
    }

    public String getSnapshotMode() {
        return this.snapshotMode;
    }

    public String getSnapshotScn() {
        return this.snapshotScn;
    }

    public String getSnapshotTimestamp() {
        return this.snapshotTimestamp;
    }

    /**
     * Returns the value given under the sparseClonePath key.
     */
    public String getCreateFileDestination() {
        return this.createFileDest;
    }

    /**
     * Returns the statement text and does not run it. With pdbName, source, snapshotName and
     * unlimitedStorage=true, the result is: EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE "' ||
     * :g__pdbName || '" FROM "' || :g__sourcePDB || '", then a newline and tab, USING SNAPSHOT '
     * || :g__snapshotName || ' , then a newline and tab, STORAGE UNLIMITED ';
     */
    public StringBuilder getCreateFromSnapshotQuery() {
        StringBuilder createPDBBlock = new StringBuilder();

        // Opens the dynamic SQL string literal that the final "';" closes. Each value is spliced
        // in as ' || :bind || ' so that the literal is left and re-entered around it. The double
        // quotes make the two PDB names quoted identifiers.
        createPDBBlock.append("EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"' || ");
        createPDBBlock.append(":g__pdbName");
        createPDBBlock.append(" || '\" FROM \"' || ");
        createPDBBlock.append(":g__sourcePDB");
        createPDBBlock.append(" || '\"");

        addSqlBreak(createPDBBlock);
        // The header text has already been appended by this point, but a throw discards the
        // builder.
        if(snapshotCopy!=null && snapshotCopy) {
            throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
                    "SnapshotInfoInvalid", "Invalid request parameters")));
        } else {
            createPDBBlock.append("USING SNAPSHOT ");

            // exactly one of snapshot name, SCN or timestamp must be given
            int snapshotInfoCount = 0;
            if (this.snapshotName != null) {
                createPDBBlock.append("' || ");
                createPDBBlock.append(":g__snapshotName");
                createPDBBlock.append(" || ' ");
                snapshotInfoCount++;
            }
            if (this.snapshotScn != null) {
                // The SCN is spliced without quotes, and validateScn lets through only digit
                // strings.
                createPDBBlock.append("AT SCN ");
                createPDBBlock.append("' || ");
                createPDBBlock.append(":g__snapshotSCN");
                createPDBBlock.append(" || ' ");
                snapshotInfoCount++;
            }
            if (this.snapshotTimestamp != null) {
                createPDBBlock.append("AT TIME ");
                // Inside the outer literal, the tripled quotes become single quotes around the
                // timestamp in the final DDL.
                createPDBBlock.append("''' || ");
                createPDBBlock.append(":g__snapshotTs");
                createPDBBlock.append(" || ''' ");
                snapshotInfoCount++;
            }
            // For example, snapshotName plus snapshotScn gives a count of 2, and giving none gives
            // 0. Both end in a 400 error.
            if (snapshotInfoCount != 1) {
         throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
                 "SnapshotInfoInvalid", "Invalid request parameters")));
            }
        }
        // unlimitedStorage=true takes precedence. Otherwise a STORAGE clause appears only when
        // totalSize and tempSize are both set, so a lone size is ignored.
        if(unlimitedStorage != null && unlimitedStorage) {
            addSqlBreak(createPDBBlock);
            createPDBBlock.append("STORAGE UNLIMITED ");
        } else {
            if(totalSize != null && tempSize != null) {
                addSqlBreak(createPDBBlock);
                createPDBBlock.append("STORAGE ");
                createPDBBlock.append("( MAXSIZE ' || ");
                createPDBBlock.append(":g__totalSize");
                createPDBBlock.append(" || ' MAX_SHARED_TEMP_SIZE ' || ");
                createPDBBlock.append(":g__tempSize");
                createPDBBlock.append(" || ' ) ");
            }
        }
        if (reuseTempFile != null && reuseTempFile) {
            addSqlBreak(createPDBBlock);
            createPDBBlock.append("TEMPFILE REUSE ");
        }
        // Added whenever the value is non-null, including an empty string.
        if (this.filenameConversion != null) {
            addSqlBreak(createPDBBlock);
            createPDBBlock.append("FILE_NAME_CONVERT=' || ");
            createPDBBlock.append(":g__filenameConversion");
            createPDBBlock.append(" || ' ");
        }
        // An empty serviceNameConvert adds nothing, unlike filenameConversion above.
        if (!NullOrEmpty.nullOrEmpty(this.serviceNameConvert)) {
            addSqlBreak(createPDBBlock);
            createPDBBlock.append("SERVICE_NAME_CONVERT=' || ");
            createPDBBlock.append(":g__serviceNameConvert");
            createPDBBlock.append(" || ' ");
        }
        if (snapshotMode != null) {
            addSqlBreak(createPDBBlock);
            createPDBBlock.append("SNAPSHOT MODE ' || ");
            createPDBBlock.append(":g__snapshotMode");
            createPDBBlock.append(" || ' ");
        }
        // Quoted the same way as the timestamp, so the path ends up as a single-quoted string in
        // the DDL.
        if (createFileDest != null) {
            addSqlBreak(createPDBBlock);
            createPDBBlock.append("CREATE_FILE_DEST=''' || ");
            createPDBBlock.append(":g__createFileDest");
            createPDBBlock.append(" || ''' ");
        }
        // Closes the literal opened by the first append and ends the PL/SQL statement.
        createPDBBlock.append("';");

        return createPDBBlock;
    }

    /**
     * Adds a newline and a tab inside the literal, which separates one clause from the next in the
     * generated DDL.
     */
    private void addSqlBreak(StringBuilder sb) {
        sb.append("\n");
        sb.append("\t");
    }

    /**
     * The set prefix lets Jackson map each JSON property to the matching setX method, and build is
     * the method Jackson calls by default to finish.
     */
    @JsonPOJOBuilder(withPrefix = "set")
    public static class Builder {
        String pdbName;
        String sourcePdbName;
        String snapshotName;
        String snapshotMode;
        String snapshotScn;
        String snapshotTimestamp;
        Boolean unlimitedStorage;
        Boolean reuseTempFile;
        String totalSize;
        String tempSize;
        String createFileDest;
        String filenameConversion;
        String serviceNameConvert;
        Boolean snapshotCopy;

        public Builder() {
        }

        /**
         * Copies through the setters, so every value is validated again. A request with a null
         * pdbName makes this constructor throw.
         */
        protected Builder(PdbRequest pdbRequest) {
            this.setPdbName(pdbRequest.pdbName)
                    .setSourcePdbName(pdbRequest.sourcePdbName)
                    .setSnapshotName(pdbRequest.snapshotName)
                    .setSnapshotMode(pdbRequest.snapshotMode)
                    .setSnapshotScn(pdbRequest.snapshotScn)
                    .setSnapshotTimestamp(pdbRequest.snapshotTimestamp)
                    .setUnlimitedStorage(pdbRequest.unlimitedStorage)
                    .setReuseTempFile(pdbRequest.reuseTempFile)
                    .setTotalSize(pdbRequest.totalSize)
                    .setTempSize(pdbRequest.tempSize)
                    .setCreateFileDest(pdbRequest.createFileDest)
                    .setFilenameConversion(pdbRequest.filenameConversion)
                    .setServiceNameConvert(pdbRequest.serviceNameConvert)
                    .setSnapshotCopy(pdbRequest.snapshotCopy);
        }

        /**
         * Unlike the other setters, this one rejects null with PDBNameRequired, so the new name is
         * the only value every Builder path requires.
         */
        public Builder setPdbName(String pdbName) {
            if(pdbName != null) {
                ParameterValidateHelper.validateRestrictNames(pdbName, NEW_PDB_NAME);
                this.pdbName = pdbName;
                return this;
            } else {
                throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
                        "PDBNameRequired", "Invalid request parameters")));
            }

        }

        /**
         * A null argument returns without changes, and the optional setters below follow the same
         * rule. As a result, passing null never clears a value that was set earlier.
         */
        public Builder setSourcePdbName(String sourcePdbName) {
            if(sourcePdbName != null) {
                ParameterValidateHelper.validateRestrictNames(sourcePdbName, SOURCE_PDB_NAME);
                this.sourcePdbName = sourcePdbName;
            }
            return this;
        }

        public Builder setSnapshotName(String snapshotName) {
            if(snapshotName != null) {
                ParameterValidateHelper.validateRestrictNames(snapshotName, SNAPSHOT_NAME);
                this.snapshotName = snapshotName;
            }
            return this;
        }

        public Builder setSnapshotScn(String snapshotScn) {
            if(snapshotScn != null) {
                validateScn(snapshotScn);
                this.snapshotScn = snapshotScn;
            }
            return this;
        }

        /**
         * Accepts one or more ASCII digits only. For example, "12345" passes, while "", "12a" and
         * "-1" fail.
         */
        private static void validateScn(String scn) {
            if (scn.isEmpty() || !scn.chars().allMatch(c -> c >= '0' && c <= '9')) {
                throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
                        "SnapshotInfoInvalid", "Invalid request parameters")));
            }
        }

        public Builder setSnapshotTimestamp(String snapshotTimestamp) {
            if(snapshotTimestamp != null) {
                validateTimestamp(snapshotTimestamp);
                this.snapshotTimestamp = snapshotTimestamp;
            }
            return this;
        }

        /**
         * Rejects any value containing a single quote, which would end the quoted timestamp in the
         * generated DDL. No date format is checked.
         */
        private static void validateTimestamp(String ts) {
            if (ts.indexOf('\'') >= 0) {
                throw new BadRequestException(reason("request", new TranslatableMessage(DBAPIMessages.class,
                        "SnapshotInfoInvalid", "Invalid request parameters")));
            }
        }

        public Builder setSnapshotMode(String snapshotMode) {
            if(snapshotMode != null) {
                ParameterValidateHelper.validateMode(snapshotMode, SNAPSHOT_MODE);
                this.snapshotMode = snapshotMode;
            }
            return this;
        }

        /**
         * The String form is validated first. Boolean.valueOf then returns true only for "true",
         * ignoring case.
         */
        public Builder setUnlimitedStorage(String unlimitedStorage) {
            if(unlimitedStorage != null) {
                ParameterValidateHelper.validateBoolean(unlimitedStorage, UNLIMITED_STORAGE);
                this.unlimitedStorage = Boolean.valueOf(unlimitedStorage);
            }
            return this;
        }

        /**
         * Used by the copy constructor, where the value is already a Boolean, so no text check is
         * needed.
         */
        public Builder setUnlimitedStorage(Boolean unlimitedStorage) {
            if(unlimitedStorage != null) {
                this.unlimitedStorage = unlimitedStorage;
            }
            return this;
        }

        public Builder setReuseTempFile(String reuseTempFile) {
            if(reuseTempFile != null) {
                ParameterValidateHelper.validateBoolean(reuseTempFile, REUSE_TEMP_FILE);
                this.reuseTempFile = Boolean.valueOf(reuseTempFile);
            }
            return this;
        }

        public Builder setReuseTempFile(Boolean reuseTempFile) {
            if(reuseTempFile != null) {
                this.reuseTempFile = reuseTempFile;
            }
            return this;
        }

        /**
         * totalSize and tempSize are checked separately here, and only used together in the query.
         */
        public Builder setTotalSize(String totalSize) {
            if(totalSize != null) {
                ParameterValidateHelper.validateStorage(totalSize, TOTAL_SIZE);
                this.totalSize = totalSize;
            }
            return this;
        }

        public Builder setTempSize(String tempSize) {
            if(tempSize != null) {
                ParameterValidateHelper.validateStorage(tempSize, TEMP_SIZE);
                this.tempSize = tempSize;
            }
            return this;
        }

        public Builder setCreateFileDest(String createFileDest) {
            if(createFileDest != null) {
                ParameterValidateHelper.validateFilePath(createFileDest, CREATE_FILE_DEST);
                this.createFileDest = createFileDest;
            }
            return this;
        }

        public Builder setFilenameConversion(String filenameConversion) {
            if(filenameConversion != null) {
                ParameterValidateHelper.validateFileNameConversion(filenameConversion, FILENAME_CONVERSION);
                this.filenameConversion = filenameConversion;
            }
            return this;
        }

	public Builder setServiceNameConvert(String serviceNameConvert) {
                if(serviceNameConvert != null) {
                        ParameterValidateHelper.validateServiceNameConvert(serviceNameConvert, SERVICE_NAME_CONVERT);
                        this.serviceNameConvert = serviceNameConvert;
                }
                return this;
        }


        /**
         * Accepted and validated here, but a true value is rejected later when the query is built.
         */
        public Builder setSnapshotCopy(String snapshotCopy) {
            if(snapshotCopy != null) {
                ParameterValidateHelper.validateBoolean(snapshotCopy, SNAPSHOT_COPY);
                this.snapshotCopy = Boolean.valueOf(snapshotCopy);
            }
            return this;
        }

        public Builder setSnapshotCopy(Boolean snapshotCopy) {
            if(snapshotCopy != null) {
                this.snapshotCopy = snapshotCopy;
            }
            return this;
        }

        /**
         * Builds a fresh Builder from the map and ignores any fields already set on this one. Each
         * char[] value is converted by CharUtils.chrAtoString and goes through the String setters,
         * so every value is validated. setPdbName runs first, so a missing clonePDBName is
         * reported before any other parameter error.
         */
        public PdbRequest buildPdbCreationEntity(Map<String, char[]> plainProperties) {
            String sourcePdbName = CharUtils.chrAtoString(plainProperties.get(SOURCE_PDB_NAME));
            String newPdbName = CharUtils.chrAtoString(plainProperties.get(NEW_PDB_NAME));
            String snapshotName = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_NAME));
            String unlimitedStorage = CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE));
            String reuseTempFile = CharUtils.chrAtoString(plainProperties.get(REUSE_TEMP_FILE));
            String totalSize = CharUtils.chrAtoString(plainProperties.get(TOTAL_SIZE));
            String tempSize = CharUtils.chrAtoString(plainProperties.get(TEMP_SIZE));
            String snapshotMode = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_MODE));
            String snapshotScn = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_SCN));
            String snapshotTimestamp = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_TIMESTAMP));
            String createFileDestination = CharUtils.chrAtoString(plainProperties.get(CREATE_FILE_DEST));
            String fileNameConversation = CharUtils.chrAtoString(plainProperties.get(FILENAME_CONVERSION));
            String serviceNameConvert = CharUtils.chrAtoString(plainProperties.get(SERVICE_NAME_CONVERT));
            String snapshotCopy = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_COPY));

            return new PdbRequest.Builder().setPdbName(newPdbName)
                    .setSourcePdbName(sourcePdbName)
                    .setUnlimitedStorage(unlimitedStorage)
                    .setReuseTempFile(reuseTempFile)
                    .setTotalSize(totalSize)
                    .setTempSize(tempSize)
                    .setCreateFileDest(createFileDestination)
                    .setSnapshotName(snapshotName)
                    .setSnapshotMode(snapshotMode)
                    .setSnapshotScn(snapshotScn)
                    .setSnapshotTimestamp(snapshotTimestamp)
                    .setFilenameConversion(fileNameConversation)
		    .setServiceNameConvert(serviceNameConvert)
                    .setSnapshotCopy(snapshotCopy)
                    .build();
        }

        /**
         * Performs no cross-field checks. The one-snapshot-identifier rule and the snapshotCopy
         * rejection are enforced only in getCreateFromSnapshotQuery.
         */
        public PdbRequest build() {
            return new PdbRequest(this);
        }
    }
}
