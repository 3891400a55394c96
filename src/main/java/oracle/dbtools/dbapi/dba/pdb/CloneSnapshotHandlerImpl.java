/*
 * Builds the JSON script document for cloning a pluggable database from a snapshot. Required
 * parameters are checked first, then the properties are gathered into a PdbRequest, which feeds
 * both the generated statement and the bind list. The SQL dependencies sit in a field exposed
 * through the overridden accessor and setter, and must be set before createRestSQLDefinition runs,
 * because the generator reads their connection.
 */
package oracle.dbtools.dbapi.dba.pdb;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.pdbsnapshot.PdbRequest;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.script.SQLDependencies;

@Provides
public class CloneSnapshotHandlerImpl extends PluggableDbHandler {

	/**
	 * Set per request through setMutatedSqlDeps or the two-argument constructor; it stays null
	 * after the injected constructor until set.
	 */
	private SQLDependencies mutatedSqlDeps;
    private final HttpRequests requests;


    @Inject
    CloneSnapshotHandlerImpl(HttpRequests requests) {
        this.requests = requests;
    }

    CloneSnapshotHandlerImpl(HttpRequests requests, SQLDependencies mSqlDeps) {
        this.requests = requests;
        this.mutatedSqlDeps = mSqlDeps;
    }

	@Override
	protected String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException {

		// Runs before PdbRequest is built, so missing parameters are rejected before any statement
		// is generated.
		checkRequriedParameter(plainProperties);
		PdbRequest pdbRequest=new PdbRequest.Builder().buildPdbCreationEntity(plainProperties);
		// The binds flag is false here, unlike the ordinary clone handler, but a binds array is
		// still written after the statement.
		PDBScriptGenerator generator = new PDBScriptGenerator(getMutatedSqlDeps().conn, false);
		String stmt = generator.getClonePDBFromSnapshotScript(pdbRequest);
		
		ByteArrayOutputStream bos = getOutputStream(stmt, pdbRequest);
		return bos.toString();
	}

	
	/**
	 * Returns the buffer itself rather than a string, so callers receive the serialized
	 * {"statementText": ..., "binds": [...]} bytes.
	 */
	protected ByteArrayOutputStream getOutputStream(String stmt, PdbRequest pdbRequest) throws IOException {
		
		JSONStreams jsonStreams = new JSONStreamsProvider();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
        jsonWriter.startObject();
        jsonWriter.propertyName("statementText");
        jsonWriter.value(stmt);
        addBinds(jsonWriter, pdbRequest);
        jsonWriter.endObject();
        jsonWriter.flush();
		return bos;
	}
	
	/**
	 * Writes ten binds in a fixed order, passing every PdbRequest value even when it is null, plus
	 * the service name conversion bind only when that value is non-empty.
	 */
	private void addBinds(JSONWriter jsonWriter, PdbRequest pdbRequest) {
		jsonWriter.propertyName("binds");
		jsonWriter.startArray();
		addBindString(jsonWriter, getBindDefinition(":g__pdbName"), pdbRequest.getPdbName(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__sourcePDB"), pdbRequest.getSourcePdbName(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__totalSize"), pdbRequest.getTotalSize(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__tempSize"), pdbRequest.getTempSize(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__snapshotTs"), pdbRequest.getSnapshotTimestamp(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__snapshotName"), pdbRequest.getSnapshotName(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__snapshotMode"), pdbRequest.getSnapshotMode(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__snapshotSCN"), pdbRequest.getSnapshotScn(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__createFileDest"), pdbRequest.getCreateFileDestination(), "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__filenameConversion"), pdbRequest.getFilenameConversion(), "VARCHAR2");
		if (!NullOrEmpty.nullOrEmpty(pdbRequest.getServiceNameConvert())) {
			addBind(jsonWriter, getBindDefinition(":g__serviceNameConvert"), pdbRequest.getServiceNameConvert(), "VARCHAR2");
		}
		jsonWriter.endArray();
	}

	@Override
	SQLDependencies getMutatedSqlDeps() {
		return this.mutatedSqlDeps;
	}

	@Override
	HttpRequests getOriginalHttpRequest() {
		return this.requests;
	}

	@Override
	protected void setMutatedSqlDeps(SQLDependencies mSqlDeps) {
		this.mutatedSqlDeps =  mSqlDeps;
	}
}
