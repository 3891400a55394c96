/*
 * Wraps a BindableCall so that uploaded files reach the database separately from ordinary bind
 * values. Bind takes RequestFileParameter values out of the parameter map, keeps them, and passes
 * only the remaining values to the delegate. Execute first runs an anonymous PL/SQL block that
 * calls ORDS.add_body_file once for each kept file, and only then executes the delegate. Calls
 * must come in that order: bind, then execute. Files kept by one bind stay collected on this
 * instance.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.Bindable;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.rest.requests.RequestFileParameter;

public class BindableCallWithORDSFileUpload
    implements BindableCall {

    /**
     * Prepares the upload block once, on the given connection. This wrapper owns that statement
     * and releases it in close.
     */
    public BindableCallWithORDSFileUpload(BindableCall delegate, Connection conn) throws SQLException {
        this.delegate = delegate;
        fileUploadStatement = conn.prepareStatement(SAVE_FILE_BLOCK);
    }

    @Override
    public Bindable bind(Map<String, ?> parameters)
        throws SQLException {
        // Each entry goes either to the file list or to the rebuilt map, never both. A map with no
        // file values reaches the delegate with the same entries.
        ImmutableMap.Builder<String, Object> cleanParameters = Immutables.maps().builder();
        for (Map.Entry<String, ?> e : parameters.entrySet()) {
            if (e.getValue() instanceof RequestFileParameter) {
                fileParameters.add((RequestFileParameter) e.getValue());
            } else {
                cleanParameters.add(e.getKey(), e.getValue());
            }
        }
        return delegate.bind(cleanParameters.build());
    }

    @Override
    public Statement statement() {
        return delegate.statement();
    }

    @Override
    public BindableCall batch()
        throws SQLException {
        // Returns the delegate's batch unwrapped, so file diversion and upload are not applied to
        // it.
        return delegate.batch();
    }

    @Override
    public void close()
        throws SQLException {
        delegate.close();
        // Closed after the delegate, so the delegate's statement is released first.
        fileUploadStatement.close();
    }

    @Override
    public BindableCallResults execute()
        throws SQLException {
        // Uploads run before the main statement, so the files are already in the session when it
        // executes. If one upload throws, the delegate is never executed.
        uploadFiles();
        return delegate.execute();
    }

    private void uploadFiles()
        throws SQLException {
        for (RequestFileParameter fileParam : fileParameters.build()) {
            // Positions 1 to 4 match, in order, the four placeholders in SAVE_FILE_BLOCK:
            // parameter name, file name, content type and blob.
            fileUploadStatement.setString(1, fileParam.parameterName());
            fileUploadStatement.setString(2, fileParam.fileName());
            fileUploadStatement.setString(3, fileParam.contentType());
            fileUploadStatement.setBlob(4, fileParam.fileContent());
            fileUploadStatement.execute();
        }
    }

    private final BindableCall delegate;

    private final ImmutableList.Builder<RequestFileParameter> fileParameters = Immutables.lists().builder();
    private final PreparedStatement fileUploadStatement;

    /**
     * Anonymous PL/SQL block with four positional binds. One execution of it is made for each
     * uploaded file.
     */
    private static final String SAVE_FILE_BLOCK = new StringBuilder()
                                                      .append("BEGIN \n")
                                                      .append("    ORDS.add_body_file(p_parameter_name => ?,\n")
                                                      .append("                p_file_name => ?,\n")
                                                      .append("                p_content_type => ?,\n")
                                                      .append("                p_file_blob => ?);\n")
                                                      .append("END;")
                                                      .toString();
}
