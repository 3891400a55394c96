/*
 * Builds generator metadata for a chosen resource whose source type is "object/execute". A
 * dictionary query keyed by the chosen module id supplies the owner, object name, alias and object
 * type. A dotted source head can override the object name and supply an inner call name. Program
 * metadata for that object is then loaded, and when exactly one program matches, each argument of
 * the selected signature becomes an Argument with its name, binding mode, defaulted flag and type.
 * The whole step runs under the object-metadata timer, and SQL errors are converted by
 * JDBCServletResponseExceptions.handle.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataUtil;
import oracle.dbtools.raptor.datatypes.metadata.ProgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.SigMetadata;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;

@Priority(Integer.MAX_VALUE)
@Provides
public class JDBCCallableResources implements JDBCResource {

    /**
     * Binds one parameter, :id. The owner is the session's current user, and generatorMetadata
     * reads the columns by their aliases.
     */
    private static final String CHOSEN_OBJECT = "SELECT /* + opt_param('container_data', 'CURRENT_DICTIONARY') */ sys_context('USERENV', 'CURRENT_USER') OWNER, o.parsing_object OBJECT_NAME, o.object_alias ALIASING, o.type OBJECT_TYPE FROM ords_metadata.user_ords_enabled_objects o WHERE o.id = :id";
    private final Connection conn;
    private final JDBCStatements jdbc;
    private final Statement chosenObject;
    private final ExecutionTimer timer;

    @Inject
    public JDBCCallableResources(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts,
            ExecutionTimers timers) {
        super();
        this.conn = conn;
        this.jdbc = jdbc;
        // The statement is prepared once per instance and reused for every lookup.
        this.chosenObject = stmts.query().append(CHOSEN_OBJECT).parameter("id", BigDecimal.class).build();
        this.timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
    }
    
    @Override
    public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
        // Any other source type returns null without starting the timer.
        if (chosen.sourceType().equals("object/execute")) {
            // The finally block stops this timing on every exit, including the not-found and SQL
            // error paths.
            ExecutionTiming timing = timer.start();
            try {
                JDBCCallableGeneratorMetadata metadata = null;
                Number objectId = chosen.moduleId();

                String object_name = null;
                String object_call = null;
                String owner = null;
                Integer overload = null;
    
                JDBCCallableGeneratorMetadata.Builder<?> builder = JDBCCallableGeneratorMetadata.builderForCallable();
                Map<String, Object> parameters = Immutables.maps().builder().add("id", objectId).build();
                // Try-with-resources closes the result set and query before the program metadata
                // lookup below.
                try (BindableQuery query = jdbc.query(conn, chosenObject).bind(parameters);
                        ResultSet rs = query.executeQuery()) {
                    // Only the first row is read. No row means the id matches no enabled object,
                    // which ends in a NotFoundException.
                    if (rs.next()) {
                        builder.pattern(chosen.pattern());
                        builder.sourceType(chosen.sourceType());
                        builder.pagination(chosen.pagination());
                        builder.editable(chosen.editable());
                        builder.hasMetadata(true);
                        // check if overloading shows up somehow
                        if ( chosen.id().intValue() != 0 ) {
                            // A nonzero chosen id is used as the overload number; zero leaves
                            // overload null.
                            overload =  chosen.id().intValue();
                        }
                        // check to see a sourceHead module(name).proc(name).function parameter/attr is declared
                        if (chosen.sourceHead() != null) {
                            // For example, "PKG.PROC" gives object name PKG and call PROC, while
                            // "PROC" gives only the object name. Parts beyond the second are
                            // ignored. An empty source head yields an empty object name, which
                            // blocks the fallback below.
                            String[] identifiers = chosen.sourceHead().split("[.]");
                            if (identifiers != null) {
                                if (identifiers.length >= 1) {
                                    object_name = identifiers[0];
                                }
                                if (identifiers.length >= 2) {
                                    object_call = identifiers[1];
                                }
                            }
                        }
                        owner = rs.getString("owner");
                        String aliasing = rs.getString("aliasing");
                        // fall back to the enabled object's name when no sourceHead names one
                        if (object_name == null) {
                            object_name = rs.getString("object_name");
                        }
                        String objectType = rs.getString("object_type");
                        
                        builder.objectName(object_name);
                        builder.objectCall(object_call);
                        builder.aliasing(aliasing);
                        // valueOf throws when the stored type matches no JDBCObjectType constant,
                        // and the exception is not an SQLException, so it is not converted.
                        builder.objectType(JDBCObjectType.valueOf(objectType));
                    } else {
                        throw new NotFoundException(new Reason[0]);
                    }
                } catch (SQLException e) {
                    throw JDBCServletResponseExceptions.handle(e);
                }            
    
                try {
                    // Looks the program up by name, owner, inner call and overload; the call name
                    // and overload may be null here.
                    Map<ProgMetadata.ProgIdentifier, ProgMetadata> programMap = MetadataUtil.getProgMetadata(conn, object_name, owner, object_call, overload);
                    // Zero or several matching programs leave metadata null, so the method returns
                    // null.
                    if (programMap != null && programMap.size() == 1) {
                        JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
                        for (Map.Entry<ProgMetadata.ProgIdentifier, ProgMetadata> programEntry : programMap.entrySet()) {
                            ProgMetadata programMetatdata = programEntry.getValue();
                            SigMetadata sigMetadata = programMetatdata.getSignature(overload);
                            // A signature with no min or max argument position adds no arguments,
                            // but the metadata is still built.
                            if (sigMetadata.getMinArgPosition() != null && sigMetadata.getMaxArgPosition() != null) {
                                for (int paramPos = sigMetadata.getMinArgPosition(); paramPos <= sigMetadata
                                        .getMaxArgPosition(); paramPos++) {
                                    ArgMetadata argMetadata = sigMetadata.getArgument(paramPos);
                                    NamedValue<TypeMetadata> namedMetadata = factory
                                            .extractTypeMetadata(argMetadata);
                                    TypeMetadata typeMetadata = namedMetadata.getValue();
                                    String datatype = typeMetadata.get_data_type();
                                    BindingMode bindingMode = argMetadata.getMode();
                                    boolean defaulted = argMetadata.isDefaulted();
                                    String argumentName = namedMetadata.getName();
                                    // An unnamed RETURN-mode entry gets the fixed name "~RET", so
                                    // it has a name for equality and aliasing like the other
                                    // arguments.
                                    if (argumentName == null && bindingMode == BindingMode.RETURN) {
                                        argumentName = "~RET";
                                    }
                                    // Entries whose type metadata has no data type name are
                                    // skipped and never become arguments.
                                    if (datatype != null && datatype.length() > 0) {
                                        DataType dt = factory.getDataType(conn, typeMetadata);
                                        JDBCCallableGeneratorMetadata.Argument.Builder argumentBuilder = JDBCCallableGeneratorMetadata.argumentBuilder()
                                                .name(argumentName).access(bindingMode).defaulted(defaulted);
                                        // Cursor-typed arguments are declared as
                                        // java.sql.ResultSet instead of their DataType.
                                        if (dt instanceof CURSOR) {
                                            // quick hack to convert to resultset
                                            argumentBuilder.type(ResultSet.class);
                                        } else {
                                            argumentBuilder.type(dt);
                                        }
                                        builder.argument(argumentBuilder.build());
                                    }
                                }
                            }
                        }
                        // Built only after every argument of the single matching program has been
                        // added.
                        metadata = builder.build();
                    }
                } catch (SQLException e) {
                    throw JDBCServletResponseExceptions.handle(e);
                }
                // A null result here means the program lookup did not yield exactly one match.
                return metadata;
            } finally {
                timing.stop();
            }
        }
        return null;
    }
    
}
