/*
 * Turns table, view and callable metadata into SQL and PL/SQL text, returning a copy of the
 * metadata that holds the text and the bind parameters it needs. Each statement method appends to
 * a StringBuilder and registers parameters in a map keyed by name, then adds the map's values and
 * the text to a builder from metadata.modify(). Where clauses come from generateWhereClause, which
 * joins a key equality (or a ROWID match when there are no key fields) with any filter clause from
 * the metadata. Identifiers, bind variables and parameter names all pass through id(prefix,
 * identifier, BasicAction), which writes a name either plain or in double quotes. When one
 * parameter name is registered twice with different access, addParameter turns it into INOUT.
 */
package oracle.dbtools.rest.resource.generator.object;

import java.sql.RowId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.jdbc.datatype.GeneratedIdentity;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata.Argument;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectType;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * Has no instance fields; each method builds its text in local builders and maps, so one instance
 * can be reused for every call.
 */
public class ObjectGenericStatements implements ObjectStatementGenerator {
    static public ObjectGenericStatements INSTANCE = new ObjectGenericStatements(); 

    /**
     * Name of the pseudo-column used as the row handle when an object has no key fields. It is
     * also the name of the parameter that carries that handle, while the bind variable is written
     * :rowid by rowIdBv.
     */
    static final String ROWID_COLUMN = "ROWID";

    /**
     * The constructor is package-private, so code outside this package cannot create instances and
     * uses INSTANCE.
     */
    ObjectGenericStatements() {
    }

    /**
     * Builds an unfiltered select over every column. For a TABLE with no key fields, ROWID is
     * selected first under the alias "$.id" and includeKeyFields is switched off. For example,
     * columns ENAME and SAL of EMP give select ROWID "$.id", "ENAME", "SAL" from "EMP", each on
     * its own line. Other object types without keys get no ROWID column.
     */
    @Override
    public JDBCTabularGeneratorMetadata collectionQuery(JDBCTabularGeneratorMetadata metadata) {
        JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify().includeKeyFields(true);
        StringBuilder stmt = new StringBuilder();
        Set<String> keyFields = metadata.keyFields();
        int colCount = 0;
        stmt.append("select\n");
        if (keyFields.isEmpty() && JDBCObjectType.TABLE == metadata.objectType()) {
            stmt.append(' ');
            stmt.append(rowIdId(ROWID_COLUMN)).append(" ").append(colId("$.id"));
            // Counting the ROWID entry makes the first real column start with a comma separator.
            colCount++;
            // Undoes the true set when the builder was created, for the ROWID case only.
            modified.includeKeyFields(false);
        }
        Iterator<JDBCTabularGeneratorMetadata.Column> fields = metadata.columns().iterator();
        while (fields.hasNext()) {
            JDBCTabularGeneratorMetadata.Column column = fields.next();
            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append(' ');
            stmt.append(id(column));
        }
        stmt.append("\nfrom\n ");
        // OBJECT_ID_DEFAULT is ENQUOTE, so the object name is always quoted, e.g. EMP becomes
        // "EMP".
        stmt.append(objId(metadata.objectName()));
        return modified.content(stmt.toString()).build();
    }

    /**
     * Produces delete from "EMP" followed by a where clause built with
     * ObjectFilterGeneratorOptions.DEFAULT. The parameters that clause registers are added to the
     * copy after remove("id") has been applied to the builder.
     */
    @Override
    public JDBCTabularGeneratorMetadata deleteItem(
            JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new HashMap<String, ResourceGeneratorParameter>();
        JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify();
        StringBuilder stmt = new StringBuilder();
        stmt.append("delete from ").append(objId(metadata.objectName()));
        modified.remove("id");
        generateWhereClause(metadata, stmt, params, ObjectFilterGeneratorOptions.DEFAULT);
        modified.add(params.values());
        return modified.content(stmt.toString()).build();
    }
    
    /**
     * Wraps the insert in an anonymous PL/SQL block, so the new key values, or the new ROWID, are
     * captured by returning into and then copied out to bind variables. Only updatable columns are
     * inserted.
     */
    @Override
    public JDBCTabularGeneratorMetadata insertItem(
            JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new HashMap<String, ResourceGeneratorParameter>();
        JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify();
        StringBuilder stmt = new StringBuilder();
        stmt.append("declare\n");
        // With no key fields the block declares a UROWID local to receive ROWID. Otherwise it
        // declares a %ROWTYPE record of the object, whose key fields receive the returned keys.
        if (metadata.keyFields().isEmpty()) {
            stmt.append(" l_row_id UROWID;\n");
        } else {
            stmt.append(" l_row ").append(objId(metadata.objectName())).append("%ROWTYPE;\n");
        }
        stmt.append("begin\n");
        stmt.append(" insert into ").append(objId(metadata.objectName())).append(" (\n");
        Iterator<JDBCTabularGeneratorMetadata.Column> columns = metadata.columns().iterator();
        for (int colCount = 0; columns.hasNext(); ) {
            JDBCTabularGeneratorMetadata.Column column = columns.next();
            if (!column.updatable()) {
                continue;
            }
            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append("  ");
            stmt.append(id(column));
        }
        stmt.append("\n )\n");
        stmt.append(" values (\n");
        // The second pass uses a fresh iterator and skips the same non-updatable columns, so each
        // bind variable lines up with its column in the list above.
        columns = metadata.columns().iterator();
        for (int colCount = 0; columns.hasNext(); ) {
            JDBCTabularGeneratorMetadata.Column column = columns.next();
            if (!column.updatable()) {
                continue;
            }
            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append("  ");
            stmt.append(bv(column));
            // Each value bind registers an IN parameter named by pId, e.g. column ENAME gives
            // parameter ENAME bound as :"ENAME".
            addParameter(params, p(column));
        }
        stmt.append("\n )\n");
        stmt.append(" returning\n");
        // The returning list and the into list must hold the same items in the same order. Both
        // branches keep this by walking keyColumns() the same way.
        if (metadata.keyFields().isEmpty()) {
            stmt.append("  ");
            stmt.append(rowIdId(ROWID_COLUMN));
        } else {
            Iterator<JDBCTabularGeneratorMetadata.Column> keys = metadata.keyColumns().iterator();
            for (int colCount = 0; keys.hasNext(); ) {
                JDBCTabularGeneratorMetadata.Column column = keys.next();
                if (colCount > 0) {
                    stmt.append(",\n");
                }
                colCount++;
                stmt.append("  ");
                stmt.append(id(column));
            }
        }
        stmt.append("\n into\n");
        if (metadata.keyFields().isEmpty()) {
            stmt.append("  l_row_id");
        } else {
            Iterator<JDBCTabularGeneratorMetadata.Column> keys = metadata.keyColumns().iterator();
            for (int colCount = 0; keys.hasNext(); ) {
                JDBCTabularGeneratorMetadata.Column column = keys.next();
                if (colCount > 0) {
                    stmt.append(",\n");
                }
                colCount++;
                stmt.append("  ");
                stmt.append(id("l_row.", column));
            }
        }
        stmt.append(";\n\n");
        // Copies the captured ROWID out as :rowid := l_row_id and registers a ROWID parameter of
        // type RowId with OUT access.
        if (metadata.keyFields().isEmpty()) {
                stmt.append(" ").append(rowIdBv(ROWID_COLUMN)).append(" := ");
                stmt.append("l_row_id;\n");
            addParameter(params, p().name(ROWID_COLUMN).type(RowId.class).access(ParameterAccess.OUT));
        } else {
            for (Iterator<JDBCTabularGeneratorMetadata.Column> keys = metadata.keyColumns().iterator();
                                                                                    keys.hasNext();) {
                JDBCTabularGeneratorMetadata.Column column = keys.next();
                stmt.append(" ").append(bv(column)).append(" := ");
                stmt.append(id("l_row.", column));
                stmt.append(";\n");
                // A key column that is also updatable already has an IN parameter under the same
                // name from the values list, so addParameter merges the two into INOUT. A key that
                // is not updatable stays OUT. For example, an updatable key EMPNO ends up as one
                // INOUT parameter EMPNO.
                addParameter(params, p(column).access(ParameterAccess.OUT));
            }
        }
        stmt.append("end;");
        modified.add(params.values());
        return modified.content(stmt.toString()).build();
    }

    /**
     * Selects every column of the object and restricts it with a where clause built at indentation
     * 0. Unlike collectionQuery, the ROWID "$.id" column is added whenever there are no key
     * fields, whatever the object type. This pairs with the ROWID = :rowid condition that
     * generateKeyCondition writes in that case.
     */
    @Override
    public JDBCTabularGeneratorMetadata itemQuery(
            JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new HashMap<String, ResourceGeneratorParameter>();
        JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify().includeKeyFields(true);
        StringBuilder stmt = new StringBuilder();
        Set<String> keyFields = metadata.keyFields();
        int colCount = 0;
        stmt.append("select\n");
        if (keyFields.isEmpty()) {
            stmt.append(' ');
            stmt.append(rowIdId(ROWID_COLUMN)).append(" ").append(colId("$.id"));
            colCount++;
            modified.includeKeyFields(false);
        }
        Iterator<JDBCTabularGeneratorMetadata.Column> fields = metadata.columns().iterator();
        while (fields.hasNext()) {
            JDBCTabularGeneratorMetadata.Column column = fields.next();
            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append(' ');
            stmt.append(id(column));
        }
        stmt.append("\nfrom\n ");
        stmt.append(objId(metadata.objectName()));
        // remove("id") is applied before the where-clause parameters are added, so those
        // parameters are added after it.
        modified.remove("id");
        generateWhereClause(metadata, stmt, params, ObjectFilterGeneratorOptions.builder().indentation(0).build());
        modified.add(params.values());
        return modified.content(stmt.toString()).build();
    }

    /**
     * Writes update "EMP" set "A" = :"A", one line per updatable non-key column, then appends the
     * where clause to the same builder. The caller's map collects one IN parameter per set column
     * plus the where-clause parameters. Registering a column a second time with the same access
     * leaves a single IN entry.
     */
    private void generateUpdateStatement(JDBCTabularGeneratorMetadata metadata,
            StringBuilder stmt, Map<String, ResourceGeneratorParameter> params) {
        stmt.append("update ").append(objId(metadata.objectName())).append(" set\n");
        Iterator<JDBCTabularGeneratorMetadata.Column> columns = metadata.nonKeyColumns().iterator();
        for (int colCount = 0; columns.hasNext(); ) {
            JDBCTabularGeneratorMetadata.Column column = columns.next();
            if (!column.updatable()) {
                continue;
            }
            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append(' ');
            addEqualsOperation(stmt, params, column);
            addParameter(params, p(column));
        }
        generateWhereClause(metadata, stmt, params, ObjectFilterGeneratorOptions.builder().indentation(0).build());
    }

    /**
     * Builds the same statement as updateItem, but does not apply remove("id") to the builder.
     */
    public JDBCTabularGeneratorMetadata updateCollection(
            JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new HashMap<String, ResourceGeneratorParameter>();
        JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify();
        StringBuilder stmt = new StringBuilder();
        generateUpdateStatement(metadata, stmt, params);
        modified.add(params.values());
        return modified.content(stmt.toString()).build();
    }

    @Override
    public JDBCTabularGeneratorMetadata updateItem(
            JDBCTabularGeneratorMetadata metadata) {
        Map<String, ResourceGeneratorParameter> params = new HashMap<String, ResourceGeneratorParameter>();
        JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify();
        modified.remove("id");
        StringBuilder stmt = new StringBuilder();
        generateUpdateStatement(metadata, stmt, params);
        modified.add(params.values());
        return modified.content(stmt.toString()).build();
    }

    /**
     * Builds a MERGE that matches incoming bind values to existing rows by the key columns.
     * Without key fields it returns updateItem instead, which is a plain update whose where clause
     * matches ROWID.
     */
    @Override
    public JDBCTabularGeneratorMetadata upsertItem(
            JDBCTabularGeneratorMetadata metadata) {
        if (metadata.keyFields().isEmpty()) {
            return updateItem(metadata);
        }
        Map<String, ResourceGeneratorParameter> params = new HashMap<String, ResourceGeneratorParameter>();
        JDBCTabularGeneratorMetadata.Builder<?> modified = metadata.modify();
        modified.remove("id");
        StringBuilder stmt = new StringBuilder();
        stmt.append("merge into\n");
        stmt.append(objId(metadata.objectName())).append(" t\n");
        // The using subquery binds every column, updatable or not, and aliases each bind to its
        // column name, e.g. :"ENAME" "ENAME". The later clauses can then refer to
        // incoming."ENAME".
        stmt.append("using (select \n");
        Iterator<JDBCTabularGeneratorMetadata.Column> columns = metadata.columns().iterator();
        for (int colCount = 0; columns.hasNext(); ) {
            JDBCTabularGeneratorMetadata.Column column = columns.next();
            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append(" ").append(bv(column)).append(" ");
            stmt.append(id(column));
            addParameter(params, p(column));
        }
        stmt.append("\n from dual) incoming\n");
        stmt.append(" on (\n");
        // Both prefixes are set, so the on clause compares t."K" = incoming."K" and registers no
        // parameters. The key values arrive through the using subquery instead.
        generateKeyCondition(metadata, stmt, params, ObjectFilterGeneratorOptions.builder().indentation(1).leftPrefix("t.").rightPrefix("incoming.").build());
        stmt.append("\n )\n");
        stmt.append("when matched then\n");
        stmt.append("update set\n");
        // On a match, only updatable non-key columns are set; the key columns are the ones the on
        // clause compared.
        columns = metadata.nonKeyColumns().iterator();
        for (int colCount = 0; columns.hasNext(); ) {
            JDBCTabularGeneratorMetadata.Column column = columns.next();
            if (!column.updatable()) {
                continue;
            }

            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append(" ");
            stmt.append(id("t.", column)).append(" = ");
            stmt.append(id("incoming.", column));
        }
        stmt.append("\nwhen not matched then\n");
        stmt.append("insert (\n");
        // The insert column list and the values list both skip non-updatable columns, so each t.
        // column pairs with the incoming value at the same position.
        columns = metadata.columns().iterator();
        for (int colCount = 0; columns.hasNext(); ) {
            JDBCTabularGeneratorMetadata.Column column = columns.next();
            if (!column.updatable()) {
                continue;
            }
            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append(" ");
            stmt.append(id("t.", column));
        }
        stmt.append("\n)\n");
        stmt.append("values (\n");
        columns = metadata.columns().iterator();
        for (int colCount = 0; columns.hasNext(); ) {
            JDBCTabularGeneratorMetadata.Column column = columns.next();
            if (!column.updatable()) {
                continue;
            }
            if (colCount > 0) {
                stmt.append(",\n");
            }
            colCount++;
            stmt.append(" ");
            stmt.append(id("incoming.", column));
        }
        stmt.append("\n)");
        modified.add(params.values());
        return modified.content(stmt.toString()).build();
    }

    @Override
    public JDBCTabularGeneratorMetadata patchItem(
            JDBCTabularGeneratorMetadata metadata) {
        return null;
    }

    @Override
    public JDBCTabularGeneratorMetadata patchCollection(
            JDBCTabularGeneratorMetadata metadata) {
        return null;
    }

    @Override
    public JDBCCallableGeneratorMetadata execute(
            JDBCCallableGeneratorMetadata metadata) {
        // Passing null parameters means no defaulted argument is skipped, so every argument is
        // bound.
        return execute(metadata, null);
    }
    /**
     * Builds begin, an optional :"RET" := assignment, then "OBJ" or "OBJ"."CALL" with named
     * arguments such as A => :"A", then end;. Each argument that is kept registers a parameter
     * whose access comes from argument.direction().
     */
    @Override
    public JDBCCallableGeneratorMetadata execute(
            JDBCCallableGeneratorMetadata metadata, ImmutableMap<String, Object> parameters) {
        Map<String, ResourceGeneratorParameter> params = new HashMap<String, ResourceGeneratorParameter>();
        JDBCCallableGeneratorMetadata.Builder<?> modified = metadata.modify();
        StringBuilder block = new StringBuilder();
        block.append("begin \n");
        StringBuilder into = new StringBuilder();
        StringBuilder stmt = new StringBuilder();
        stmt.append(objId(metadata.objectName()));
        String objectCall = metadata.objectCall();
        if (objectCall != null) {
            stmt.append(".").append(objId(objectCall));
        }
        stmt.append("(\n");
        Iterator<JDBCCallableGeneratorMetadata.Argument> arguments = metadata.arguments().iterator();
        for (int argCount = 0, i = 0; arguments.hasNext(); i++) {
            JDBCCallableGeneratorMetadata.Argument argument = arguments.next();
            BindingMode bindingMode = argument.bindingMode();
            // A defaulted argument is left out of the call only when a parameter map is given and
            // it has no key equal to the argument's name.
            if (argument.defaulted() && parameters != null) {
                if (!parameters.containsKey(argument.name())) {
                    continue;
                }
            }
            // Only the first argument can become the assignment target, because i counts every
            // argument, skipped ones included. For example, arguments RET (RETURN), A and B give
            // :"RET" := before the call and A => :"A", B => :"B" inside it.
            if (i == 0 && bindingMode == BindingMode.RETURN) {
                into.append(bv(argument));
                into.append(" ").append(":=").append(" ");
            } else {
                if (argCount > 0) {
                    stmt.append(",\n");
                }
                argCount++;
                stmt.append(" ");
                stmt.append(bv(argument));
            }
            // The return argument is registered too, so it has a parameter even though it appears
            // only before :=.
            addParameter(params, p(argument));
        }
        stmt.append("\n);");
        block.append(into.toString());
        block.append(stmt.toString());
        block.append("\nend;");
        modified.add(params.values());
        return modified.content(block.toString()).build();
    }

    /**
     * Appends equality conditions that identify one row. Without key fields it writes the
     * left-prefixed ROWID = :rowid and registers a String parameter named ROWID; when a right
     * prefix is set it compares against the right-prefixed ROWID and registers nothing. With keys,
     * each key column gives "K" = :"K" or the prefixed form, joined by and, on a new line when the
     * options are indenting.
     */
    protected void generateKeyCondition(JDBCTabularGeneratorMetadata metadata, StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, ObjectFilterGeneratorOptions options) {
        boolean hasKeys = !metadata.keyFields().isEmpty();
        Iterator<JDBCTabularGeneratorMetadata.Column> keys = metadata.keyColumns().iterator();
        if (!hasKeys) {
            if (options.indenting()) {
                stmt.append(options.indentation());
            }
            // rowIdId leaves ROWID unquoted and keeps a dotted prefix as a qualifier: a null
            // prefix gives ROWID, and "t." gives t.ROWID.
            addBinaryOperation(stmt, rowIdId(options.leftPrefix(), ROWID_COLUMN), "=", options.rightPrefix() != null ? rowIdId(options.rightPrefix(), ROWID_COLUMN) : rowIdBv(ROWID_COLUMN));
            if (options.rightPrefix() == null) {
                addParameter(params, p().name(ROWID_COLUMN).type(String.class));
            }
        } else {
            for (int colCount = 0; keys.hasNext(); ) {
                JDBCTabularGeneratorMetadata.Column column = keys.next();
                if (colCount > 0) {
                    if (options.indenting()) {
                        stmt.append(" and\n");
                    } else {
                        stmt.append(" and ");
                    }
                }
                colCount++;
                if (options.indenting()) {
                    stmt.append(options.indentation());
                }
                addEqualsOperation(stmt, params, column, options.leftPrefix(), options.rightPrefix());
            }
        }
    }
    /**
     * Appends the where-clause text of the metadata's filtered query as it is, with no parentheses
     * or connector, and registers each of its bind values as a parameter. A value's runtime class
     * becomes the parameter type, and a null value gives an untyped parameter. Nothing happens
     * when filterSQLQuery() is null.
     */
    protected void generateQBECondition(JDBCTabularGeneratorMetadata metadata, StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, ObjectFilterGeneratorOptions options) {
        FilteredSQLQuery filteredSQLQuery = metadata.filterSQLQuery();
        if (filteredSQLQuery != null) {
            String whereClause = filteredSQLQuery.whereClause();
            if (whereClause != null) {
                stmt.append(whereClause);
            }
            for (Map.Entry<String, Object> parameter : filteredSQLQuery.values().entrySet()) {
                String name = parameter.getKey();
                Object value = parameter.getValue();
                if (value == null) {
                    addParameter(params, p().name(name));
                } else {
                    addParameter(params, p().name(name).type(value.getClass()));
                }
            }
        }
    }

    /**
     * Conditions are built in a separate buffer one indentation level deeper, so the where keyword
     * is written only when some condition exists. With no key condition and no filter text the
     * statement is left unchanged. Indenting output puts where on its own line after a newline;
     * otherwise it is written inline as " where ".
     */
    protected final void generateWhereClause(JDBCTabularGeneratorMetadata metadata, StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, ObjectFilterGeneratorOptions options) {
        StringBuilder whereConditions = new StringBuilder();
        generateWhereCondition(metadata, whereConditions, params, options.indentBy(1));
        if (whereConditions.length() > 0) {
            if (options.indenting()) {
                stmt.append("\n").append(options.indentation()).append("where\n");                        
            } else {
                stmt.append(" where ");                        
            }
            stmt.append(whereConditions);
        }
    }
    /**
     * Key conditions are built only when options.includeKeys() is true, but filter parameters are
     * registered either way. When both parts are present the key part is put in parentheses and
     * joined to the filter text with and, e.g. ("EMPNO" = :"EMPNO") and the filter. When only one
     * part exists it is written bare.
     */
    protected final void generateWhereCondition(JDBCTabularGeneratorMetadata metadata, StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, ObjectFilterGeneratorOptions options) {
        StringBuilder keyConditions = new StringBuilder();
        if (options.includeKeys()) {
            generateKeyCondition(metadata, keyConditions, params, options);
        }
        StringBuilder qbeConditions = new StringBuilder();
        generateQBECondition(metadata, qbeConditions, params, options);
        if (qbeConditions.length() > 0) {
            if (keyConditions.length() > 0) {
                stmt.append("(");
                stmt.append(keyConditions);
                stmt.append(")");
                if (options.indenting()) {
                    stmt.append(" and \n").append(options.indentation());
                } else {
                    stmt.append(" and ");                                            
                }
                stmt.append(qbeConditions);
            } else {
                stmt.append(qbeConditions);
            }
        } else {
            stmt.append(keyConditions);
        }
    }
    /**
     * Base of every parameter built here: kind URI and IN access. The overloads and the callers
     * replace the name, the type and, where needed, the access.
     */
    static ResourceGeneratorParameter.Builder p() {
        ResourceGeneratorParameter.Builder builder = ResourceGeneratorParameterImpl.builder().kind(ResourceGeneratorParameter.Kind.URI).access(ParameterAccess.IN);
        return builder;
    }
    /**
     * The name comes from pId, the access from argument.direction(), and the type from the
     * DataType when present, else from argument.type().
     */
    static ResourceGeneratorParameter.Builder p(JDBCCallableGeneratorMetadata.Argument argument) {
        ResourceGeneratorParameter.Builder builder = p().name(pId(argument)).aliasing(argument.aliasing()).access(argument.direction()).defaulted(argument.defaulted());
        DataType datatype = argument.datatype();
        if (datatype != null) {
            builder.type(datatype);
        } else {
            builder.type(argument.type());
        }
        return builder;
    }
    /**
     * The type is chosen in order: the column's DataType if set, then GeneratedIdentity paired
     * with the column type for identity columns, then the plain column type.
     */
    static ResourceGeneratorParameter.Builder p(JDBCTabularGeneratorMetadata.Column column) {
        ResourceGeneratorParameter.Builder builder = p().name(pId(column)).aliasing(column.aliasing());
        DataType datatype = column.datatype();
        if (datatype != null) {
            builder.type(datatype);
        } else if (column.generatedIdentity()) {
            builder.type(GeneratedIdentity.class, column.type());
        } else {
            builder.type(column.type());
        }
        return builder;
    }
    static ResourceGeneratorParameter addParameter(Map<String, ResourceGeneratorParameter> params, ResourceGeneratorParameter.Builder builder) {
        return addParameter(params, builder.build());
    }
    /**
     * Keeps one entry per name, and the new parameter always replaces the old one. If their access
     * differs, the new one is rebuilt with the combined access; for example, an IN value bind
     * followed by an OUT bind for the same key gives INOUT. The returned parameter is the one left
     * in the map.
     */
    static ResourceGeneratorParameter addParameter(Map<String, ResourceGeneratorParameter> params, ResourceGeneratorParameter parameter) {
        ResourceGeneratorParameter oldParameter = params.put(parameter.name(), parameter);
        if (oldParameter != null) {
            ParameterAccess oldAccess = oldParameter.access();
            ParameterAccess newAccess = parameter.access();
            newAccess = combineAccess(oldAccess, newAccess);
            if (newAccess != oldAccess) {
                ResourceGeneratorParameter modifiedParameter = parameter.modify().access(newAccess).build();
                params.put(modifiedParameter.name(), modifiedParameter);
                return modifiedParameter;
            }
        }
        return parameter; 
    }

    /**
     * Writes left operand, operator and right operand separated by single spaces, e.g. t.ROWID =
     * :rowid.
     */
    static void addBinaryOperation(StringBuilder stmt, String leftOperand, String operator, String rightOperand) {
        stmt.append(leftOperand);
        stmt.append(" ");
        stmt.append(operator);
        stmt.append(" ");
        stmt.append(rightOperand);
    }

    static void addEqualsOperation(StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, JDBCTabularGeneratorMetadata.Column column) {
        addEqualsOperation(stmt, params, column, null);
    }

    static void addEqualsOperation(StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, JDBCTabularGeneratorMetadata.Column column, String leftPrefix) {
        addEqualsOperation(stmt, params, column, leftPrefix, null);
    }

    /**
     * The left side is the column under the optional left prefix. The right side is the same
     * column under rightPrefix, or the column's bind variable, and only the bind case registers
     * the column's IN parameter. For example, null prefixes give "SAL" = :"SAL", and "t." with
     * "incoming." gives t."SAL" = incoming."SAL".
     */
    static void addEqualsOperation(StringBuilder stmt, Map<String, ResourceGeneratorParameter> params, JDBCTabularGeneratorMetadata.Column column, String leftPrefix, String rightPrefix) {
        String leftOperand = id(leftPrefix, column);
        String rightOperand = rightPrefix != null ? id(rightPrefix, column) : bv(column);
        addBinaryOperation(stmt, leftOperand, "=", rightOperand);
        if (rightPrefix == null) {
            addParameter(params, p(column));
        }
    }

    /**
     * Equal access is kept; any mismatch, IN with INOUT included, gives INOUT.
     */
    static ParameterAccess combineAccess(ParameterAccess oldAccess, ParameterAccess newAccess) {
        if (oldAccess == newAccess) {
            return oldAccess;
        } else {
            return ParameterAccess.INOUT;
        }
    }

    /**
     * COLUMN_BV_DEFAULT is ENQUOTE, so the bind is always quoted, e.g. ENAME becomes :"ENAME".
     */
    static String bv(Column column) {
        return colBv(column.name()); 
    }

    /**
     * A RETURN argument gets a bare bind. Any other argument uses named notation, where the
     * unquoted name points at the quoted bind, e.g. SAL => :"SAL". The capacity only presizes the
     * buffer.
     */
    static String bv(Argument argument) {
        if (argument.bindingMode().equals(BindingMode.RETURN)) {
            return argBv(argument.name());
        }
        String identifier = argument.name();
        StringBuilder sb = new StringBuilder(identifier.length() * 2 + 7);
        sb.append(identifier);
        sb.append(" => ");
        sb.append(argBv(argument.name()));
        return sb.toString(); 
    }
    
    /**
     * Prefixes a colon to the identifier as rendered by the given action.
     */
    static String bv(String identifier, BasicAction basicAction) {
        StringBuilder sb = new StringBuilder();
        sb.append(":").append(id(identifier, basicAction));
        return sb.toString();
    }
    
    static String colId(String identifier) {
        return colId(null, identifier);
    }

    static String objId(String identifier) {
        return objId(null, identifier);
    }

    static String id(String prefix, Column column) {
        return colId(prefix, column.name());
    }

    static String id(Column column) {
        return id(null, column);
    }

    static String argId(String identifier) {
        return argId(null, identifier);
    }

    static String id(String prefix, Argument argument) {
        return argId(prefix, argument.name());
    }

    static String id(Argument argument) {
        return id(null, argument);
    }

    static String id(String identifier, BasicAction basicAction) {
        return id(null, identifier, basicAction);
    }

    /**
     * With UPPER_AS_IS, ROWID matches the upper-case pattern and stays unquoted.
     */
    static String rowIdId(String identifier) {
        return rowIdId(null, identifier);
    }
    /**
     * Parameter names keep upper-case simple identifiers as they are and quote anything else, e.g.
     * SAL stays SAL while MySal becomes "MySal".
     */
    public static String pId(Argument argument) {
        return id(argument.name(), BasicAction.ARGUMENT_P_DEFAULT);
    }
    public static String pId(Column column) {
        return id(column.name(), BasicAction.COLUMN_P_DEFAULT);
    }
    /**
     * ROWID passes the upper-case test and is lowercased, so the bind reads :rowid.
     */
    static String rowIdBv(String identifier) {
        return bv(identifier, BasicAction.UPPER_TO_LOWERCASE);
    }
    static String rowIdId(String prefix, String identifier) {
        return id(prefix, identifier, BasicAction.UPPER_AS_IS);
    }

    static String colBv(String identifier) {
        return bv(identifier, BasicAction.COLUMN_BV_DEFAULT);
    }
    /**
     * COLUMN_ID_DEFAULT is ENQUOTE, so column names are always quoted.
     */
    static String colId(String prefix, String identifier) {
        return id(prefix, identifier, BasicAction.COLUMN_ID_DEFAULT); 
    }
    static String argBv(String identifier) {
        return bv(identifier, BasicAction.ARGUMENT_BV_DEFAULT);
    }

    static String argId(String prefix, String identifier) {
        return id(prefix, identifier, BasicAction.ARGUMENT_ID_DEFAULT);
    }
    static String objId(String prefix, String identifier) {
        return id(prefix, identifier, BasicAction.OBJECT_ID_DEFAULT);
    }
    static String id(String prefix, String identifier) {
        return id(prefix, identifier, BasicAction.ID_DEFAULT);
    }

    /**
     * ENQUOTE adds only the quote marks that are missing, so text that is already quoted is not
     * quoted twice.
     */
    static String quoted(String text) {
        return id(null, text, BasicAction.ENQUOTE);
    }

    /**
     * Renders one identifier. A prefix ending in a dot or a double quote is kept in front as a
     * qualifier. The action is used only when the identifier passes its isBasicIdentifier test;
     * otherwise it is quoted, and under ENQUOTE that test never passes. A null action means
     * ID_DEFAULT. For example, ("t.", "ENAME", COLUMN_ID_DEFAULT) gives t."ENAME", and (null,
     * "ROWID", UPPER_TO_LOWERCASE) gives rowid.
     */
    static String id(String prefix, String identifier, BasicAction basicAction) {
        StringBuilder sb = new StringBuilder();
        String prefixText = prefix != null ? prefix : "";  
        String idText = identifier != null ? identifier : "";  

        // A prefix that isn't a qualifier becomes part of the identifier itself

        if (!prefixText.endsWith(".") && !prefixText.endsWith("\"")) {
            idText = prefixText + idText;
            prefixText = "";
        }
        BasicAction action;
        if (basicAction == null){
            action = BasicAction.ID_DEFAULT;
        } else {
            if (!basicAction.isBasicIdentifier(idText)) {
                action = BasicAction.ENQUOTE;
            } else {
                action = basicAction;
            }
        }
        sb.append(prefixText);
        action.process(sb, idText);
        return sb.toString();
    }

    /**
     * Ways to render an identifier: wrap it in double quotes, or write it as it is or lowercased
     * when it is a simple name of the matching letter-case class.
     */
    enum BasicAction {
        ENQUOTE,
        UPPER_TO_LOWERCASE,
        UPPER_AS_IS,
        MIXED_TO_LOWERCASE,
        MIXED_AS_IS;

        /**
         * Per-role defaults set in the static block. Each role default copies the base default
         * assigned just before it, so changing a base default there changes every role that copies
         * it.
         */
        static BasicAction DEFAULT;
        static BasicAction ID_DEFAULT;
        static BasicAction BV_DEFAULT;
        static BasicAction P_DEFAULT;
        static BasicAction COLUMN_ID_DEFAULT;
        static BasicAction COLUMN_BV_DEFAULT;
        static BasicAction COLUMN_P_DEFAULT;
        static BasicAction ARGUMENT_ID_DEFAULT;
        static BasicAction ARGUMENT_BV_DEFAULT;
        static BasicAction ARGUMENT_P_DEFAULT;

        static BasicAction OBJECT_ID_DEFAULT;

        static {
            DEFAULT = UPPER_TO_LOWERCASE;
            ID_DEFAULT = ENQUOTE;
            BV_DEFAULT = ENQUOTE;
            P_DEFAULT = UPPER_AS_IS;
            COLUMN_ID_DEFAULT = ID_DEFAULT;
            COLUMN_BV_DEFAULT = BV_DEFAULT;
            COLUMN_P_DEFAULT = P_DEFAULT;
            ARGUMENT_ID_DEFAULT = ID_DEFAULT;
            ARGUMENT_BV_DEFAULT = BV_DEFAULT;
            ARGUMENT_P_DEFAULT = P_DEFAULT;
            OBJECT_ID_DEFAULT = ID_DEFAULT;
        }

        /**
         * ENQUOTE adds a quote only on the sides that lack one, so X becomes "X" and "X" stays
         * "X". The lowercasing actions use String.toLowerCase() with the default locale, and the
         * AS_IS actions append the text unchanged.
         */
        void process(StringBuilder sb, String text) {
            String str = text != null ? text : "";
            switch(this) {
            case ENQUOTE: {
                if (!str.startsWith("\"")) {
                    sb.append("\"");
                }
                sb.append(str);
                if (!str.endsWith("\"")) {
                    sb.append("\"");
                }
                break;
            }
            case UPPER_TO_LOWERCASE:
            case MIXED_TO_LOWERCASE: {
                sb.append(str.toLowerCase());
                break;
            }
            default: {
                sb.append(str);
                break;
            }
            }
        }

        /**
         * UPPER actions accept a capital letter followed by capitals, digits, underscore, $ or #.
         * MIXED actions accept any letter first and letters, digits, underscore, $ or # after it.
         * ENQUOTE accepts nothing.
         */
        boolean isBasicIdentifier(String text) {
            switch(this) {
            case UPPER_TO_LOWERCASE:
            case UPPER_AS_IS:
                return UPPER_BASIC_LITERAL.matcher(text).matches();
            case MIXED_TO_LOWERCASE:
            case MIXED_AS_IS:
                return MIXED_BASIC_LITERAL.matcher(text).matches();
            default:
                return false;
            }
        }
    }
    
    /**
     * Without UNICODE_CHARACTER_CLASS these POSIX classes match ASCII only, so a name with a
     * non-ASCII letter fails both patterns and is quoted.
     */
    private static final Pattern UPPER_BASIC_LITERAL = Pattern.compile("^\\p{Upper}[\\p{Upper}\\p{Digit}_$#]*$");
    private static final Pattern MIXED_BASIC_LITERAL = Pattern.compile("^\\p{Alpha}[\\p{Alnum}_$#]*$");
}
