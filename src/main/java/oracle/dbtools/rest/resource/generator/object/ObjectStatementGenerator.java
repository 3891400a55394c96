package oracle.dbtools.rest.resource.generator.object;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Generator of statements (SQL, PL/SQL) for object resources.
 */
public interface ObjectStatementGenerator {

    /**
     * Binds this metadata with collection query statement.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCTabularGeneratorMetadata collectionQuery(JDBCTabularGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata with delete item statement.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCTabularGeneratorMetadata deleteItem(JDBCTabularGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata with insert item statement.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata with item query statement.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCTabularGeneratorMetadata itemQuery(JDBCTabularGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata with update item statement.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCTabularGeneratorMetadata updateItem(JDBCTabularGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata with upsert item statement.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata with patch item statement.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCTabularGeneratorMetadata patchItem(JDBCTabularGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata with patch collection statement.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCTabularGeneratorMetadata patchCollection(JDBCTabularGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata with a statement that executes the callable object.
     * @param objectMetadata object-level metadata
     * @return bindable statement
     */
    JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata objectMetadata);

    /**
     * Binds this metadata, together with the given request parameters, with a statement that executes the callable object.
     * @param objectMetadata object-level metadata
     * @param requestParameters request parameters
     * @return bindable statement
     */
    JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata objectMetadata, ImmutableMap<String, Object> requestParameters);
}
