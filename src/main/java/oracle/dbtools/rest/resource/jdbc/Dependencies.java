/*
 * Holds the logging, JSON stream, resource identifier, result set, pagination and configuration
 * services in public final fields, which the JDBC resource writers read directly. The constructor
 * assigns each argument unchecked, so a null argument leaves that field null for every reader.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

/**
 * The services shared by the JDBC resources and the writers of their JSON.
 * <p>
 * <em>Immutable</em>, thread-safe.
 * </p>
 */
public class Dependencies {

	public Dependencies(Log log, JSONStreams json, ResourceIdentifiers ids, ResultSets resultSets,
			Pagination pagination, Configuration conf) {
		this.log = log;
		this.json = json;
		this.ids = ids;
		this.resultSets = resultSets;
		this.pagination = pagination;
		this.conf = conf;
	}

	public final Configuration conf;
	public final ResourceIdentifiers ids;
	public final JSONStreams json;
	public final Log log;
	public final Pagination pagination;
	public final ResultSets resultSets;
}
