/*
 * Builds an in-memory model of one schema's REST-enabled tables and views from metadata queries,
 * and answers access and structure questions against it. The connection constructor loads
 * privileges first, then published objects, matching each base path against privilege patterns to
 * get its grants. It then attaches columns and foreign-key relations through builders keyed by
 * object ID, and builds every object at the end. refreshSchema re-queries only the named objects
 * and returns a new instance that merges them with the untouched ones; the receiver's map is not
 * modified. getAvailableObjects filters objects by the principal's roles, its scopes, or lack of
 * protection, and canAccess and getWebServiceMetadata (a JSON dump of relationships and columns)
 * are built on it.
 */
package oracle.dbtools.rest.schema.metadata;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.auth.HasRolesPrincipal;
import oracle.dbtools.auth.HasScopesPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Implementation of {@link WebServiceSchema}.
 */
public class WebServiceSchemaImpl implements WebServiceSchema
{

    /**
     * Keyed by object ID, the ID column of ALL_OBJECTS, not by name, so name lookups scan the
     * values. equals and hashCode use this map and schemaName but not patterns.
     */
    private final Map<String, EnabledObject> enabledObjects;
    /**
     * Carried unchanged into every instance that refreshSchema returns.
     */
    private final String schemaName;
    /**
     * Turns privilege pattern strings into route patterns, which are matched against each object's
     * base path when grants are computed.
     */
    private final RoutePatterns patterns;

    // Constants for role names
    /**
     * ROLE_ANY_SCHEMA is the name of a role to access the websevice methods for all schemas/objects.
     */
    protected static final String ROLE_ANY_SCHEMA = "oracle.dbtools.autorest.any.schema";

    /**
     * ROLE_OBJECT is the prefix of a role to access the websevice methods for a given object.
     */
    protected static final String ROLE_OBJECT = "oracle.dbtools.role.autorest.";

    /**
     * PRIVILEGE_OBJECT is the prefix of a privilege.
     */
    protected static final String PRIVILEGE_OBJECT = "oracle.dbtools.autorest.privilege.";

    /**
     * The left join keeps members with no matching column in USER_TAB_COLUMNS, in which case
     * DATA_SCALE and NULLABLE come back null.
     */
    private static final String ALL_OBJECT_MEMBERS =
            " select m.\"PARSING_MEMBER\", m.\"MEMBER_ALIAS\", m.\"TYPE\", m.\"VISIBLE\", m.\"ORDER\", m.\"PK_ORDER\" , m.\"OBJECT_ID\", info.\"DATA_SCALE\", info.\"NULLABLE\" " +
            "from ORDS_METADATA.user_ords_obj_members m left join USER_TAB_COLUMNS info " +
            "on m.PARSING_MEMBER = info.COLUMN_NAME and  m.PARSING_OBJECT = info.TABLE_NAME"    ;
    /**
     * Published services over TABLE or VIEW objects, joined on module ID; distinct collapses
     * duplicate join rows. OBJECT appends an extra and-condition to this text, so the query must
     * keep ending inside its where clause.
     */
    private static final String ALL_OBJECTS =
            "select distinct s.module_id id, s.name, s.base_path, m.type " +
            "from ORDS_METADATA.user_ords_services s, ORDS_METADATA.user_ords_objects m " +
            "where s.module_id = m.id and s.status = 'PUBLISHED' " +
            "and s.module_id = m.id " +
            "and (m.type like 'TABLE' or m.type like 'VIEW')";
    /**
     * Collects R, P and U constraints on tables that are enabled objects. It keeps the foreign
     * keys whose referenced primary or unique key is also in that set, then pairs each referencing
     * column with the referenced column at the same POSITION. Each row is one column pair carrying
     * ID (the referencing object), R_ID (the referenced object) and POSITION. A two-column key
     * therefore yields two rows with the same CONSTRAINT_NAME. The final select has no where
     * clause, so OBJECT_FOREIGN_KEYS can append one.
     */
    private static final String ALL_FOREIGN_KEYS =
        "with schema_constraints as ("+
              "    select distinct constraint_name, r_constraint_name, table_name, owner, constraint_type, r_owner, ords_metadata.user_ords_enabled_objects.id " +
              "    from user_constraints"+
              "    inner join ords_metadata.user_ords_enabled_objects "+
              "    on user_constraints.table_name = ords_metadata.user_ords_enabled_objects.parsing_object "+
              "    where constraint_type in ( 'R', 'P', 'U' )"+
            "),"+
            "schema_constraints_columns as ("+
              "    select user_cons_columns.*"+
              "    from user_cons_columns"+
              "   join schema_constraints "+
                "    on user_cons_columns.constraint_name = schema_constraints.constraint_name"+
                "    and user_cons_columns.owner = schema_constraints.owner "+
            "),"+
            "foreign_keys as ("+
               "    select  * "+
               "    from schema_constraints"+
              "  where constraint_type = 'R'"+
            "),"+
            "unique_constraints as ("+
                "     select schema_constraints.constraint_name, schema_constraints.owner, schema_constraints.table_name"+
                "    from schema_constraints"+
                "    join foreign_keys on schema_constraints.constraint_name = foreign_keys.r_constraint_name"+
                "    and schema_constraints.owner = foreign_keys.r_owner"+
                "    where schema_constraints.constraint_type in ( 'P', 'U' )"+
                "    group by schema_constraints.constraint_name, schema_constraints.owner, schema_constraints.table_name"+
            "),"+
            "table_references as ("+
                "     select foreign_keys.table_name, unique_constraints.table_name as r_table_name, foreign_keys.constraint_name, foreign_keys.r_constraint_name, foreign_keys.owner, foreign_keys.r_owner, foreign_keys.id"+
                  "    from  foreign_keys"+
                  "    join unique_constraints "+
                    "    on unique_constraints.constraint_name = foreign_keys.r_constraint_name"+
                   "    and unique_constraints.owner = foreign_keys.r_owner"+
            ")"+
            "select table_references.constraint_name, table_references.table_name, ords_metadata.user_ords_enabled_objects.id,"+
               "    schema_constraints_columns.column_name as column_name,"+
               "    table_references.r_owner, table_references.r_constraint_name,table_references.r_table_name, user_ords_enabled_objects_r.id as r_id,"+
               "    schema_constraints_columns_2.column_name  as r_column_name, schema_constraints_columns.position "+
           "from table_references "+
           "inner join ords_metadata.user_ords_enabled_objects on table_references.table_name = ords_metadata.user_ords_enabled_objects.parsing_object "+
           "left outer join schema_constraints_columns  on schema_constraints_columns.constraint_name = table_references.constraint_name and schema_constraints_columns.owner = table_references.owner "+
           "inner join schema_constraints_columns schema_constraints_columns_2 on schema_constraints_columns_2.constraint_name = table_references.r_constraint_name and schema_constraints_columns_2.position = schema_constraints_columns.position  and schema_constraints_columns_2.owner = table_references.r_owner "+
           "inner join ords_metadata.user_ords_enabled_objects user_ords_enabled_objects_r  on table_references.r_table_name = user_ords_enabled_objects_r.parsing_object ";


    /**
     * Selects a single object by service name. refreshSchema upper-cases the name before binding
     * it.
     */
    private static final String OBJECT =
            ALL_OBJECTS + " and s.name = ? /*OBJECT_NAME*/";
    /**
     * Adds the only where clause to the final select, limiting rows to foreign keys whose
     * referencing object has the bound ID.
     */
    private static final String OBJECT_FOREIGN_KEYS =
            ALL_FOREIGN_KEYS + " where ords_metadata.user_ords_enabled_objects.id = ? /*object_id*/";
    /**
     * ALL_OBJECT_MEMBERS has no where clause of its own, so this object-ID filter is the only one.
     */
    private static final String OBJECT_MEMBERS =
            ALL_OBJECT_MEMBERS + " where m.object_id = ? /*object_id*/";


    /**
     * Returns one row per privilege pattern mapping and role pairing. Because of the left join, a
     * privilege with no role still appears, with a null ROLE_NAME. A privilege with two patterns
     * and two roles yields four rows.
     */
    private static final String ALL_GRANTS =
            "select pr.role_id, pm.privilege_id, pr.role_name, pm.name as privilege_name, pm.pattern " +
            "from ORDS_METADATA.user_ords_privilege_mappings pm " +
            "left join ORDS_METADATA.user_ords_privilege_roles pr " +
            "on pm.privilege_id = pr.privilege_id"
            ;

    /**
     * patterns must be assigned before getEnabledObjects runs, because grant matching during the
     * load calls patternMatches, which reads this field.
     */
    public WebServiceSchemaImpl(String schemaName, final Connection conn, final RoutePatterns patterns)
    {
        this.schemaName = schemaName;
        this.patterns = patterns;
        this.enabledObjects = getEnabledObjects(conn);
    }

    /**
     * Wraps an already built map without querying. refreshSchema uses it, and it takes a fresh
     * RoutePatternsProvider rather than the caller's patterns.
     */
    protected WebServiceSchemaImpl(String schemaName, Map<String, EnabledObject> enabledObjects)
    {
        this.schemaName = schemaName;
        this.enabledObjects = enabledObjects;
        this.patterns = new RoutePatternsProvider();
    }

    /**
     * {@inheritDoc}
     *
     * @see oracle.dbtools.rest.schema.metadata.WebServiceSchema#canAccess(java.lang.String, oracle.dbtools.auth.principal.PartyPrincipal)
     */
    @Override
    public boolean canAccess(String objectName, PartyPrincipal partyPrincipal)
    {
        // An unknown name gives null here. The values built by Collectors.toMap are never null
        // (toMap rejects nulls), so contains then returns false.
        EnabledObject object = getEnabledObject(objectName);
        Map<String, EnabledObject> availableObjects = getAvailableObjects(partyPrincipal);
        // Compares by EnabledObject.equals in a linear scan over the objects this principal may
        // see.
        return availableObjects.values().contains(object);
    }

    /**
     * {@inheritDoc}
     *
     * @see oracle.dbtools.rest.schema.metadata.WebServiceSchema#containsColumn(java.lang.String, java.lang.String)
     */
    @Override
    public boolean containsColumn(String objectName, String columnName)
    {
        // An object that is not enabled reports no columns instead of throwing.
        EnabledObject object = getEnabledObject(objectName);
        return object != null ? object.containsColumn(columnName) : false;
    }

    /**
     * {@inheritDoc}
     *
     * @see oracle.dbtools.rest.schema.metadata.WebServiceSchema#containsEnabledObject(java.lang.String)
     */
    @Override
    public boolean containsEnabledObject(String objectName)
    {
        EnabledObject object = getEnabledObject(objectName);
        return object != null;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a
        // WebServiceSchemaImpl.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        WebServiceSchemaImpl other = (WebServiceSchemaImpl)obj;
        return Objects.equals(this.enabledObjects, other.enabledObjects) && Objects.equals(this.schemaName, other.schemaName);
    }

    /**
     * Gets the schema name.
     *
     * @return the schema name
     */
    public String getSchemaName()
    {
        return schemaName;
    }

    /**
     * {@inheritDoc}
     *
     * @see oracle.dbtools.rest.schema.metadata.WebServiceSchema#getWebServiceMetadata(oracle.dbtools.plugin.api.json.JSONStreams, oracle.dbtools.auth.principal.PartyPrincipal)
     */
    @Override
    public String getWebServiceMetadata(JSONStreams json, PartyPrincipal partyPrincipal) throws IOException
    {
        // This local shadows the field, so everything written below covers only the objects the
        // principal may access, keyed by ID.
        Map<String, EnabledObject> enabledObjects = getAvailableObjects(partyPrincipal);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (JSONWriter jsonWriter = json.jsonWriter(bos))
        {
            jsonWriter.startObject();
            // Insert relations
            jsonWriter.propertyName("RELATIONSHIPS");
            jsonWriter.startArray();
            for (EnabledObject object : enabledObjects.values())
            {
                // getRelations receives the IDs of the available objects, so the relationships
                // listed can depend on what this principal may see.
                for (Relation relation : object.getRelations(enabledObjects.keySet()))
                {
                    // The list is read once and walked twice, so columnName[i] pairs with
                    // relationColumnName[i]. For example, a two-column key gives ["A","B"] and
                    // ["C","D"], with A referencing C and B referencing D.
                    List<RelationReference> references = relation.getReferences();
                    jsonWriter.startObject();
                    jsonWriter.property("objectName", object.getObjectName());
                    jsonWriter.propertyName("columnName");
                    jsonWriter.startArray();
                    for (RelationReference ref : references)
                    {
                        jsonWriter.value(ref.getColumnName());
                    }
                    jsonWriter.endArray();
                    jsonWriter.property("relationObjectName", relation.getRelationObjectName());
                    jsonWriter.propertyName("relationColumnName");
                    jsonWriter.startArray();
                    for (RelationReference ref : references)
                    {
                        jsonWriter.value(ref.getRelationColumnName());
                    }
                    jsonWriter.endArray();
                    jsonWriter.endObject();
                }
            }
            jsonWriter.endArray();

            // Insert entities
            jsonWriter.propertyName("TABLES");
            jsonWriter.startObject();
            for (EnabledObject entity : enabledObjects.values())
            {
                jsonWriter.propertyName(entity.getObjectName().toUpperCase());
                jsonWriter.startArray();
                for (Column attribute : entity.getColumns())
                {
                    jsonWriter.startObject();
                    jsonWriter.property("columnName", attribute.getName());
                    jsonWriter.property("columnType", attribute.getType());
                    // Numbers are written as JSON strings. A scale of 2 becomes "2", and the flags
                    // become "1" or "0" rather than booleans.
                    jsonWriter.property("scale", String.valueOf(attribute.getScale()));
                    jsonWriter.property("isNullable", String.valueOf(attribute.isNullable() ? 1 : 0));
                    jsonWriter.property("isPK", String.valueOf(attribute.isPrimaryKey() ? 1 : 0));
                    jsonWriter.endObject();
                }
                jsonWriter.endArray();
            }
            jsonWriter.endObject();

            jsonWriter.endObject();
            jsonWriter.flush();
        }
        catch (IOException e)
        {
            throw e;
        }

        // Decodes the buffered bytes with the platform default charset. The writer was already
        // flushed and closed by try-with-resources.
        return bos.toString();
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Hashes the same two fields equals compares, keeping the two consistent.
        return Objects.hash(this.enabledObjects, this.schemaName);
    }

    /**
     * {@inheritDoc}
     *
     * @see oracle.dbtools.rest.schema.metadata.WebServiceSchema#refreshSchema(java.sql.Connection, java.lang.Iterable)
     */
    @Override
    public WebServiceSchema refreshSchema(Connection connection, Iterable<String> objectNames)
    {

        // Keyed by object ID, like the field, so the merge below can replace old entries by key.
        Map<String, EnabledObject> updatedObjects = new HashMap<>();

        // Privileges are reloaded on every call, so only the refreshed objects pick up changed
        // grants; the others keep the grants computed when they were loaded.
        Map<String, SchemaPrivilege> schemaPrivileges = getSchemaPrivileges(connection);

        // Lists.newArrayList consumes the Iterable once for the emptiness test, then the loop
        // iterates it again, so objectNames must be re-iterable. With null or empty input, this is
        // returned unchanged, although the privilege query above has already run.
        if (objectNames != null && !Lists.newArrayList(objectNames).isEmpty())
        {

            for (String objectName : objectNames)
            {
                String objectId;
                EnabledObject.Builder objectBuilder;
                try
                {

                    // The statement is prepared outside try-with-resources and then handed into
                    // it, so it is closed together with its result set even though it was created
                    // earlier.
                    PreparedStatement getObjectStmt = connection.prepareStatement(OBJECT);
                    getObjectStmt.setString(1, objectName.toUpperCase());

                    try (PreparedStatement objectStmt = getObjectStmt; ResultSet rs = objectStmt.executeQuery())
                    {
                        // Only the first matching row is used. A name with no published TABLE or
                        // VIEW service is skipped, so any existing entry under its ID survives the
                        // merge.
                        if (rs.next())
                        {
                            String name = rs.getString("NAME");
                            objectId = rs.getString("ID");
                            String basePath = rs.getString("BASE_PATH");
                            String type = rs.getString("TYPE");
                            // The grants come from matching this object's base path against every
                            // pattern of every privilege loaded just above.
                            ObjectGrants objectGrants = getObjectGrants(basePath, schemaPrivileges);

                            // TYPE must spell an ObjectType constant exactly, or valueOf throws
                            // IllegalArgumentException.
                            objectBuilder =
                                    EnabledObject.getBuilder().
                                            id(objectId).
                                            objectName(name).
                                            basePath(basePath).
                                            grants(objectGrants).
                                            type(EnabledObject.ObjectType.valueOf(type));

                        }
                        else
                        {
                            continue;
                        }
                    }
                    catch (SQLException e)
                    {
                        throw JDBCServletResponseExceptions.handle(e);
                    }

                    // Get object members
                    PreparedStatement getObjectMembersStmt = connection.prepareStatement(OBJECT_MEMBERS);
                    getObjectMembersStmt.setString(1, objectId);
                    try (PreparedStatement membersStmt = getObjectMembersStmt; ResultSet rs = membersStmt.executeQuery())
                    {
                        while (rs.next())
                        {
                            Column column = getColumnBuilder(rs);
                            objectBuilder.addColumn(column);
                        }
                    }
                    catch (SQLException e)
                    {
                        throw JDBCServletResponseExceptions.handle(e);
                    }

                    // Get object relations
                    PreparedStatement getObjectRelatiobsStmt = connection.prepareStatement(OBJECT_FOREIGN_KEYS);
                    getObjectRelatiobsStmt.setString(1, objectId);
                    try (PreparedStatement relationsStmt = getObjectRelatiobsStmt; ResultSet rs = relationsStmt.executeQuery())
                    {
                        Map<String, Relation.Builder> relations = new HashMap<>();

                        while (rs.next())
                        {

                            // Retrieve result set data
                            String constraintName = rs.getString("CONSTRAINT_NAME");
                            String columnName = rs.getString("COLUMN_NAME");
                            String relationObjectName = rs.getString("R_TABLE_NAME");

                            String relationColumnName = rs.getString("R_COLUMN_NAME");
                            String relatiobObjectID = rs.getString("R_ID");
                            // The position is read as a string and parsed, so a null or
                            // non-numeric POSITION throws NumberFormatException.
                            int order = Integer.parseInt(rs.getString("POSITION"));

                            RelationReference reference = RelationReference.getBuilder().
                                    columnName(columnName).
                                    relationColumnName(relationColumnName).
                                    order(order).
                                    build();

                            Relation.Builder relationBuilder;
                            if (relations == null)
                            {

                                relationBuilder =
                                        Relation.getBuilder().
                                                constraintName(constraintName).
                                                relationObjectName(relationObjectName).
                                                relationObjectID(relatiobObjectID);

                                Map<String, Relation.Builder> relationsMap = new HashMap<>();
                                relationsMap.put(constraintName, relationBuilder);
                            }
                            else
                            {
                                // The first row seen for a constraint creates its builder, taking
                                // the target object's name and ID from that row. Later rows for
                                // the same constraint only add references.
                                relationBuilder = relations.get(constraintName);
                                if (relationBuilder == null)
                                {
                                    relationBuilder =
                                            Relation.getBuilder().
                                                    constraintName(constraintName).
                                                    relationObjectName(relationObjectName).
                                                    relationObjectID(relatiobObjectID);
                                    relations.put(constraintName, relationBuilder);
                                }
                            }

                            // Each reference keeps its POSITION as its order. References are added
                            // in result-set order, which the query does not sort.
                            relationBuilder.addReference(reference);
                        }

                        if (relations != null)
                        {
                            // Relations are built only after every row has been read, since a
                            // composite key's rows arrive separately. They are added in HashMap
                            // iteration order.
                            relations.values().
                                    stream().
                                    forEach(builder -> objectBuilder.addRelation(builder.build()));
                        }
                    }
                    catch (SQLException e)
                    {
                        throw JDBCServletResponseExceptions.handle(e);
                    }
                }
                catch (SQLException e)
                {
                    throw JDBCServletResponseExceptions.handle(e);
                }

                // The object is built outside the SQL try block. An SQLException from any stage
                // has already been rethrown through JDBCServletResponseExceptions.handle.
                EnabledObject updatedObject = objectBuilder.build();
                updatedObjects.put(objectId, updatedObject);
            }

            // Copies every old entry whose ID was not refreshed. For example, an old map {1:A,
            // 2:B} refreshed with A's name gives {1:A', 2:B}.
            Set<String> updatedObjectIDs = updatedObjects.keySet();
            for (Map.Entry<String, EnabledObject> entry : enabledObjects.entrySet())
            {
                if (!updatedObjectIDs.contains(entry.getKey()))
                {
                    updatedObjects.put(entry.getKey(), entry.getValue());
                }
            }

            // Returns a new instance, so callers must use the return value; this instance keeps
            // the old objects.
            return new WebServiceSchemaImpl(getSchemaName(), updatedObjects);
        }
        else
        {
            return this;
        }
    }

    /**
     * Retrieves objects that are enabled and accessible by a given PartyPrincipal.
     *
     * @param partyPrincipal to evaluate object availability
     *
     * @return Map of enabled objects that the PartyPrincipal can access
     */
    protected Map<String, EnabledObject> getAvailableObjects(PartyPrincipal partyPrincipal)
    {
        // Roles are checked before scopes, so a principal implementing both interfaces is judged
        // by its roles alone.
        if (partyPrincipal instanceof HasRolesPrincipal)
        {
            HasRolesPrincipal rolesPrincipal = (HasRolesPrincipal)partyPrincipal;

            // Get the available roles for the given HasRolesPrincipal object
            Iterable<String> roles = rolesPrincipal.roles();

            // filters the enabled objects to ones that have role or object privileges which the current user has authorization
            return getEnabledObjects().values().
                    stream().
                    filter(o -> o.canAccessWithRoles(roles)).
                    collect(Collectors.toMap(o -> o.getID(), o -> o));
        }
        else if (partyPrincipal instanceof HasScopesPrincipal)
        {
            HasScopesPrincipal scopesPrincipal = (HasScopesPrincipal)partyPrincipal;

            // Get the available scopes for the given HasScopesPrincipal object
            Iterable<String> scopes = scopesPrincipal.scopes();
            // filters the enabled objects to ones that have scope and object privileges which the current user has authorization
            return getEnabledObjects().values().
                    stream().
                    filter(o -> o.canAccessWithScopes(scopes)).
                    collect(Collectors.toMap(o -> o.getID(), o -> o));
        }

        // anonymous access is allowed so any non-protected object is available
        return getEnabledObjects().values().
                stream().
                filter(o -> !o.isProtected()).
                collect(Collectors.toMap(o -> o.getID(), o -> o));

    }

    /**
     * Builds a column from the current row of an object members result set.
     *
     * @param rs result set positioned on an object member row
     * @return the column
     * @throws SQLException if a column value cannot be read
     */
    private Column getColumnBuilder(final ResultSet rs) throws SQLException
    {
        // Reads only the current row and leaves the cursor where it is; callers advance it with
        // rs.next().
        String name = rs.getString("PARSING_MEMBER");
        String type = rs.getString("TYPE");
        // A member counts as a primary-key column whenever it has any PK_ORDER value.
        boolean isPK = rs.getString("PK_ORDER") != null;
        String dataScale = rs.getString("DATA_SCALE");
        // A missing USER_TAB_COLUMNS match leaves DATA_SCALE null, which gives scale 0; "2" gives
        // 2.
        int scale = dataScale == null ? 0 : Integer.parseInt(dataScale);
        // Only an exact "Y" counts as nullable, so "N" and a null from the left join both give
        // false.
        boolean nullable = "Y".equals(rs.getString("NULLABLE"));

        return Column.getBuilder().
                name(name).
                type(type).
                primaryKey(isPK).
                scale(scale).
                nullable(nullable).
                build();
    }


    /**
     * Retrieve an enabled object by name.
     *
     * @param objectName to retrieve.
     * @return EnabledObject or null.
     */
    private EnabledObject getEnabledObject(String objectName)
    {
        // A null name throws NullPointerException here. The stored names are compared as they are,
        // so only objects whose stored name is already upper case can match.
        String objectNameUpperCase = objectName.toUpperCase();
        // Scans all objects on every lookup, since the map is keyed by ID rather than by name.
        return enabledObjects.values().
                stream().
                filter(entity -> objectNameUpperCase.equals(entity.getObjectName())).
                findAny().orElse(null);
    }

    /**
     * Gets the enabled objects.
     *
     * @return the enabledObjects
     */
    private Map<String, EnabledObject> getEnabledObjects()
    {
        return enabledObjects;
    }

    /**
     * Runs its queries in a fixed order: privileges, objects, members, then foreign keys. Members
     * and relations attach through builders keyed by object ID, and every object is built only at
     * the end.
     */
    private Map<String, EnabledObject> getEnabledObjects(Connection conn)
    {

        try
        {

            Map<String, EnabledObject> enabledObjects = new HashMap<>();
            Map<String, EnabledObject.Builder> objectIDToObjectBuilderMap = new HashMap<>();


            // Privileges must be loaded first, because each object's grants are computed as its
            // row is read.
            Map<String, SchemaPrivilege> schemaPrivileges = getSchemaPrivileges(conn);

            // Get enabled objects
            try (PreparedStatement stmt = conn.prepareStatement(ALL_OBJECTS); ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                {
                    String name = rs.getString("NAME");
                    String objectId = rs.getString("ID");
                    String basePath = rs.getString("BASE_PATH");
                    String type = rs.getString("TYPE");
                    ObjectGrants objectGrants = getObjectGrants(basePath, schemaPrivileges);
                    objectIDToObjectBuilderMap.put(objectId,
                    EnabledObject.getBuilder().
                                  id(objectId).
                                  objectName(name).
                                  basePath(basePath).
                                  grants(objectGrants).
                                  type(EnabledObject.ObjectType.valueOf(type)));
                }
            }
            catch (SQLException e)
            {
                throw JDBCServletResponseExceptions.handle(e);
            }

            // Get object members
            try (PreparedStatement stmt = conn.prepareStatement(ALL_OBJECT_MEMBERS); ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                {
                    String id = rs.getString("OBJECT_ID");
                    Column column = getColumnBuilder(rs);
                    // Member rows for IDs that ALL_OBJECTS did not return (unpublished services or
                    // other object types) are dropped.
                    EnabledObject.Builder object = objectIDToObjectBuilderMap.get(id);
                    if (object != null)
                    {
                    object.addColumn(column);
                }
            }
            }
            catch (SQLException e)
            {
                throw JDBCServletResponseExceptions.handle(e);
            }

            // Get all relations
            Map<String, Map<String, Relation.Builder>> objectIDToRelationsMap = new HashMap<>();
            // This try has no catch of its own, so an SQLException here reaches the outer catch
            // and goes through the same handler.
            try (PreparedStatement stmt = conn.prepareStatement(ALL_FOREIGN_KEYS); ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                {
                    String objectID = rs.getString("ID");

                    // Retrieve result set data
                    String constraintName = rs.getString("CONSTRAINT_NAME");
                    String columnName = rs.getString("COLUMN_NAME");
                    String relationObjectName = rs.getString("R_TABLE_NAME");

                    String relationColumnName = rs.getString("R_COLUMN_NAME");
                    String relatiobObjectID = rs.getString("R_ID");
                    int order = Integer.parseInt(rs.getString("POSITION"));

                    RelationReference reference =  RelationReference.getBuilder().
                            columnName(columnName).
                            relationColumnName(relationColumnName).
                            order(order).
                            build();

                    // Groups rows in two levels, object ID then constraint name. This lets a
                    // composite key's rows, which may come from several objects, land in the right
                    // builder.
                    Map<String, Relation.Builder> relations = objectIDToRelationsMap.get(objectID) ;
                    Relation.Builder relationBuilder;
                    if(relations  == null) { // if relations is null, it is the first
                        relationBuilder = Relation.getBuilder().
                                constraintName(constraintName).
                                relationObjectName(relationObjectName).
                                relationObjectID(relatiobObjectID);
                        Map<String, Relation.Builder> relationsMap = new HashMap<>();
                        relationsMap.put(constraintName, relationBuilder);
                        objectIDToRelationsMap.put(objectID, relationsMap);
                    } else {
                        relationBuilder = relations.get(constraintName);
                        if(relationBuilder == null){
                            relationBuilder = Relation.getBuilder().
                                    constraintName(constraintName).
                                    relationObjectName(relationObjectName).
                                    relationObjectID(relatiobObjectID);
                            relations.put(constraintName, relationBuilder);
                        }
                    }

                    relationBuilder.addReference(reference);
                }
            }



            // Only objects with a builder are emitted, so relation rows for other IDs are
            // collected but never attached.
            for(Map.Entry<String, EnabledObject.Builder> entry: objectIDToObjectBuilderMap.entrySet()){
                String objectId = entry.getKey();
                EnabledObject.Builder objectBuilder = entry.getValue();
                Map<String, Relation.Builder> relations = objectIDToRelationsMap.get(objectId);
                if(relations != null){
                    relations.values().
                              stream().
                              forEach(builder -> objectBuilder.addRelation(builder.build()));
                }

                // Calls build on the same builder that received the relations above. Each object
                // is stored under the key its builder was created with.
                enabledObjects.put(objectId, entry.getValue().build());


            }

            return enabledObjects;
        }
        catch (SQLException e)
        {
            throw JDBCServletResponseExceptions.handle(e);
        }

    }

    /**
     * Every privilege with a pattern matching the base path contributes its name and all its
     * roles. A privilege with two matching patterns is passed to the builder twice.
     */
    private ObjectGrants getObjectGrants(String basePath, Map<String, SchemaPrivilege> schemaPrivileges)
    {
        ObjectGrants.Builder objectGrants = ObjectGrants.getBuilder();

        for (String schemaPrivilegeName : schemaPrivileges.keySet())
        {
            SchemaPrivilege schemaPrivilege = schemaPrivileges.get(schemaPrivilegeName);

            for (String pattern : schemaPrivilege.getPatterns())
            {
                if (patternMatches(basePath, pattern))
                {
                    objectGrants.privilege(schemaPrivilegeName);
                    objectGrants.roles(schemaPrivilege.getRoles());
                }
            }
        }

        return objectGrants.build();

    }

    private boolean patternMatches(String basePath, String pattern)
    {
        // Parses the pattern again on every call, once for each object and pattern pair during a
        // load.
        RoutePattern routePattern = patterns.routePattern(pattern);
        RoutePatternMatch match = routePattern.matches(basePath);
        // A null match means the base path does not fit the pattern; any non-null match counts as
        // a grant.
        return match != null;
    }

    /**
     * Loads the schema privileges with their patterns and roles, keyed by privilege name.
     *
     * @param conn connection to query
     * @return map of privilege name to schema privilege
     */
    private Map<String, SchemaPrivilege> getSchemaPrivileges(Connection conn)
    {

        // Builders are grouped by privilege name. Each result row adds its pattern and role, so
        // the join's repeated rows add the same values more than once.
        Map<String, SchemaPrivilege.Builder> schemaPrivilegesBuilderMap = new HashMap<>();
        Map<String, SchemaPrivilege> schemaPrivileges = new HashMap<>();

        try
        {

            // Get privileges
            try (PreparedStatement stmt = conn.prepareStatement(ALL_GRANTS); ResultSet rs = stmt.executeQuery())
            {

                while (rs.next())
                {
                    String privilegeID = rs.getString("PRIVILEGE_ID");
                    String privilegeName = rs.getString("PRIVILEGE_NAME");
                    String pattern = rs.getString("PATTERN");
                    String roleName = rs.getString("ROLE_NAME");

                    SchemaPrivilege.Builder schemaPrivilegeBuilder;
                    if (schemaPrivilegesBuilderMap.containsKey(privilegeName))
                    {
                        // The builder's id comes from the first row seen for this name; later rows
                        // only add their pattern and role, including a null role from the left
                        // join.
                        schemaPrivilegesBuilderMap.get(privilegeName).pattern(pattern).role(roleName);
                    }
                    else
                    {
                        schemaPrivilegeBuilder = SchemaPrivilege.getBuilder().
                                id(privilegeID).
                                name(roleName).
                                pattern(pattern).
                                role(roleName);

                        schemaPrivilegesBuilderMap.put(privilegeName, schemaPrivilegeBuilder);
                    }
                }

                // The result map is keyed by privilege name, and getObjectGrants records those
                // keys as the granted privileges.
                for (Map.Entry<String, SchemaPrivilege.Builder> entry : schemaPrivilegesBuilderMap.entrySet())
                {
                    String objectId = entry.getKey();
                    SchemaPrivilege.Builder objectBuilder = entry.getValue();
                    schemaPrivileges.put(objectId, objectBuilder.build());
                }

            }
        }
        catch (SQLException e)
        {
            throw JDBCServletResponseExceptions.handle(e);
        }

        return schemaPrivileges;
    }

}
