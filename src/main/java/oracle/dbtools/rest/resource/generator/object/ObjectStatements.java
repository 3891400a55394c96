/*
 * Implements every statement-binding method by forwarding it to the ObjectStatementGenerator that
 * the metadata itself supplies. The SQL or PL/SQL produced is therefore decided per object by its
 * metadata, not by this class. The class holds no state and looks the delegate up again on each
 * call. The item generators inject it and call patchItem or upsertItem on it before building a
 * JDBC call.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Provided for injection, so the generators receive this dispatcher and not a concrete statement
 * generator.
 */
@Provides
public class ObjectStatements
    implements ObjectStatementGenerator {

    /**
     * Has no dependencies, because every delegate comes from the metadata passed to each method.
     */
    @Inject
    ObjectStatements() {
        // does nothing
    }

    @Override
    public JDBCTabularGeneratorMetadata collectionQuery(JDBCTabularGeneratorMetadata metadata) {
        // Each method has the same two steps: fetch the metadata's own generator, then pass the
        // same metadata back to it.
        return getDelegate(metadata)
            .collectionQuery(metadata);
    }

    @Override
    public JDBCTabularGeneratorMetadata deleteItem(JDBCTabularGeneratorMetadata metadata) {
        return getDelegate(metadata)
            .deleteItem(metadata);
    }

    @Override
    public JDBCTabularGeneratorMetadata insertItem(JDBCTabularGeneratorMetadata metadata) {
        return getDelegate(metadata)
            .insertItem(metadata);
    }

    @Override
    public JDBCTabularGeneratorMetadata itemQuery(JDBCTabularGeneratorMetadata metadata) {
        return getDelegate(metadata)
            .itemQuery(metadata);
    }

    @Override
    public JDBCTabularGeneratorMetadata updateItem(JDBCTabularGeneratorMetadata metadata) {
        return getDelegate(metadata)
            .updateItem(metadata);
    }

    @Override
    public JDBCTabularGeneratorMetadata upsertItem(JDBCTabularGeneratorMetadata metadata) {
        return getDelegate(metadata)
                .upsertItem(metadata);
    }

    @Override
    public JDBCTabularGeneratorMetadata patchItem(JDBCTabularGeneratorMetadata metadata) {
        // Used by the PATCH item generator. The result replaces the object-level metadata for the
        // call that follows.
        return getDelegate(metadata)
                .patchItem(metadata);
    }

    @Override
    public JDBCTabularGeneratorMetadata patchCollection(JDBCTabularGeneratorMetadata metadata) {
        return getDelegate(metadata)
                .patchCollection(metadata);
    }

    @Override
    public JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata metadata) {
        return getDelegate(metadata)
            .execute(metadata);
    }

    @Override
    public JDBCCallableGeneratorMetadata execute(JDBCCallableGeneratorMetadata metadata, ImmutableMap<String, Object> requestParameters) {
        // The request parameters are passed through unchanged, for delegates that need them to
        // build the call.
        return getDelegate(metadata)
                .execute(metadata, requestParameters);
    }

    //
    // Private methods
    //

    private ObjectStatementGenerator getDelegate(JDBCObjectGeneratorMetadata metadata) {
        // Works for both tabular and callable metadata, since both are handled as
        // JDBCObjectGeneratorMetadata here.
        return metadata.objectStatementGenerator();
    }
}
