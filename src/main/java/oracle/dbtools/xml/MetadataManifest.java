package oracle.dbtools.xml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import oracle.dbtools.util.Logger;

/**
 * JavaBean representing the manifest.
 */
public final class MetadataManifest {

    /** The entry in a JAR file for the manifest. */
    public static final String METADATA_FILE = "META-INF/metadata.json";

    /**
     * Create a manifest from the specified input stream.
     *
     * @param in the input stream of the manifest to create.
     * @return the created manifest.
     * @throws IOException in case of an I/O error
     */
    public static MetadataManifest createManifest(final InputStream in) throws IOException {
        MetadataManifest mf = null;
        // Unknown JSON properties make parsing fail rather than being silently dropped, so a
        // misspelled key in metadata.json is reported instead of quietly ignored.
        JSON json = JSON.std.with(JSON.Feature.FAIL_ON_UNKNOWN_BEAN_PROPERTY);
        try {
            // A parse or mapping failure, including an unknown property, is caught below. Other
            // I/O errors still propagate to the caller.
            mf = json.beanFrom(MetadataManifest.class, in);
        } catch (JsonProcessingException e) {
            //Log message in case of error.
            Logger.severe(MetadataManifest.class, e.getLocalizedMessage());
        }
        // This is null when the content could not be parsed, so callers must check for null rather
        // than rely on an exception.
        return mf;
    }

    /**
     * A collection stays null when its key is absent from the manifest, and the accessors then
     * return null, not an empty collection.
     */
    private Collection<String> types;
    private Collection<String> actions;
    private Collection<String> connections;
    private Collection<String> viewers;
    private Collection<String> reports;
    private Collection<String> commonQueries;
    private Collection<DDLInfo> oracleddlinfo;
    private Collection<String> plsqlBlock;
    private Collection<String> snippets;


    private void setTypes(final Collection<String> types) {
        this.types = types;
    }

    private void setActions(final Collection<String> actions) {
        this.actions = actions;
    }

    private void setConnections(
            final Collection<String> connections) {
        this.connections = connections;
    }

    private void setViewers(final Collection<String> viewers) {
        this.viewers = viewers;
    }

    private void setReports(final Collection<String> reports) {
        this.reports = reports;
    }

    private void setCommonQueries(final Collection<String> commonQueries) {
        this.commonQueries = commonQueries;
    }

    private void setOracleddlinfo(final Collection<DDLInfo> oracleddlinfo) {
        this.oracleddlinfo = oracleddlinfo;
    }

    private void setPlsqlBlock(final Collection<String> plsqlBlock) {
        this.plsqlBlock = plsqlBlock;
    }

    private void setSnippets(final Collection<String> snippets) {
        this.snippets = snippets;
    }

    /**
     * @return the list of relative paths for type definitions in the JAR file.
     */
    public Collection<String> types() {
        return types;
    }

    /**
     * @return the list of relative paths for actions declared in the JAR file.
     */
    public Collection<String> actions() {
        return actions;
    }

    /**
     * @return the list of relative paths for connection types declared in the
     *         JAR file.
     */
    public Collection<String> connections() {
        return connections;
    }

    /**
     * @return the list of relative paths for viewers declared in the JAR file.
     */
    public Collection<String> viewers() {
        return viewers;
    }

    /**
     * @return the list of relative paths for reports declared in the JAR file.
     */
    public Collection<String> reports() {
        return reports;
    }

    /**
     * @return the list of relative paths for common queries declared in the
     *         JAR file.
     */
    public Collection<String> commonQueries() {
        return commonQueries;
    }

    /**
     * @return the DDL info entries declared in the manifest.
     */
    public Collection<DDLInfo> getOracleDDLInfo() {
        return oracleddlinfo;
    }

    /**
     * @return the list of relative paths for plsql block declared in the JAR
     *         file.
     */
    public Collection<String> plsqlBlock() {
        return plsqlBlock;
    }

    /**
     * @return the list of relative paths for snippets declared in the JAR
     *         file.
     */
    public Collection<String> snippets() {
        return snippets;
    }

    /**
     * A name/value pair whose ordering and hash both come from its "name->value" text. For
     * example, name "a" and value "1" give "a->1". A null field prints as "null".
     */
    public static class Bind implements Comparable<Bind> {
        String name;

        String value;

        private void setName(final String name) {
            this.name = name;
        }

        private void setValue(final String value) {
            this.value = value;
        }

        /**
         * @return the name.
         */
        public String getName() {
            return name;
        }

        /**
         * @return the value.
         */
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return getName() + "->" + getValue();
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public int compareTo(final Bind bind) {
            // The comparison is plain string order on the combined text. Because '-' sorts before
            // 'b', "a->x" sorts before "ab->x".
            return toString().compareTo(bind.toString());
        }
    }

    /**
     * Identity for toString, hashCode and ordering rests on objectType alone. Two entries with the
     * same object type but different ddlId or binds therefore compare as 0. objectType must be set
     * before hashing or comparing.
     */
    public static class DDLInfo implements Comparable<DDLInfo> {
        String clazz;

        String objectType;

        String ddlId;

        String queryXML;

        Collection<Bind> binds;

        private void setClazz(final String clazz) {
            this.clazz = clazz;
        }

        private void setObjectType(final String objectType) {
            this.objectType = objectType;
        }

        private void setDdlId(final String ddlId) {
            this.ddlId = ddlId;
        }

        private void setQueryXML(final String queryXML) {
            this.queryXML = queryXML;
        }

        private void setBinds(final Collection<Bind> binds) {
            this.binds = binds;
        }

        public String getObjectType() {
            return objectType;
        }

        public String getQueryXML() {
            return queryXML;
        }

        public String getClazz() {
            return clazz;
        }

        public String getDdlId() {
            return ddlId;
        }
        public Collection<Bind> getBinds() {
            return binds;
        }

        @Override
        public String toString() {
            return getObjectType();
        }

        @Override
        public int hashCode() {
            return getObjectType().hashCode();
        }

        @Override
        public int compareTo(final DDLInfo ddlInfo) {
            return getObjectType().compareTo(ddlInfo.getObjectType());
        }
    }
}
