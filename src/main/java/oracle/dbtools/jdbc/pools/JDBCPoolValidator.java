/*
 * Checks and reports the configured JDBC pools when the application starts. The constructor loads
 * two path tables from the local tenant mapping loader, one from request mapper to pool locator
 * and one from pool locator to its mappers; both stay empty when no mappings are present. startup
 * walks every locator of every enumerator and asks the pool cache for its validity. It warns about
 * missing or broken pools and collects one summary sentence per pool. The sentences are then
 * sorted and logged as one table of URL path, pool name and status.
 */
package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.jdbc.pools.local.LocalPathMappings;
import oracle.dbtools.jdbc.pools.local.LocalPoolRequestMappers;
import oracle.dbtools.jdbc.pools.local.LocalTenantMappingLoader;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.RequestMappersProvider;

@Provides
@Priority(2147483644)
public class JDBCPoolValidator implements Lifecycle {
    private Map<RequestMapper, JDBCPoolLocator> pathMappings;
    private Map<JDBCPoolLocator, Set<RequestMapper>> poolPathMappings;
    private final Log log;
    private final JDBCPoolCache poolCache;
    private final Iterable<JDBCPoolEnumerator> poolEnumerators;
    private final boolean check;
    private final RequestMappers mappers;
    private final LocalTenantMappingLoader localMappingLoader;
    private final String confPath;


    @Inject
    JDBCPoolValidator(Log log, JDBCPoolCache poolCache, Iterable<JDBCPoolEnumerator> poolEnumerators, ConfigurationContext conf, RequestMappers mappers, LocalTenantMappingLoader localMappingLoader) {
        // Checking is on only for non-legacy configuration with a folder; without a folder the
        // path shown in the summary header is empty.
        this(log, poolCache, poolEnumerators, !conf.isLegacy() && conf.folder() != null, mappers, localMappingLoader, conf.folder() == null?"":conf.folder().toString());
    }

    JDBCPoolValidator(Log log, JDBCPoolCache poolCache, JDBCPoolEnumerator poolEnumerator,  boolean check, String contextPath, String confFolderPath,  LocalTenantMappingLoader localMappingLoader) {

        // Wraps the single enumerator in a list and builds request mappers from the given context
        // path.
        this(log, poolCache, Arrays.asList(poolEnumerator), check, new RequestMappersProvider(ContextPaths.instance().contextPath(contextPath)), localMappingLoader,  confFolderPath);
    }

    /** all-args constructor */
    JDBCPoolValidator(Log log, JDBCPoolCache poolCache, Iterable<JDBCPoolEnumerator> poolEnumerators, boolean check, RequestMappers mappers, LocalTenantMappingLoader localMappingLoader,  String conf) {
        this.log = log;
        this.poolCache = poolCache;
        this.poolEnumerators = poolEnumerators;
        this.check = check;
        this.mappers = mappers;
        this.localMappingLoader = localMappingLoader;
        this.confPath = conf;
        // Empty tables by default, so getPoolSentence falls back to each pool's own mapped path.
        pathMappings = new TreeMap<>();
        poolPathMappings = new TreeMap<>();
        if (localMappingLoader != null) {
            Optional<LocalPathMappings> optionalPathMappings = localMappingLoader.getMappings();
            // The Optional is checked for null as well as for presence, so either kind of absence
            // leaves the empty tables in place.
            if (optionalPathMappings != null && optionalPathMappings.isPresent()) {
                LocalPathMappings localPathMappings = optionalPathMappings.get();
                pathMappings = localPathMappings.getMappingTable();
                poolPathMappings = localPathMappings.getPoolMappingTable();
            }
        }
    }

    @Override
    public void startup() {
        if (check) {
            // Becomes true as soon as any enumerator yields a locator, whatever its validity, so
            // the info message below appears only when there are no locators at all.
            boolean configured = false;
            //will be sorted alphabetically before logging
             List<String> poolSentences = new ArrayList<>();
             for (JDBCPoolEnumerator enumerator : poolEnumerators) {
                for (JDBCPoolLocator locator : enumerator.poolLocators()) {
                    configured = true;
                    DataSourceIdentifier id = locator.id();
                    MaybeValid<JDBCPool> pool = poolCache.poolValidity(locator);
                    // A pool with no validity result is warned about and left out of the summary
                    // table.
                    if (pool == null) {
                        log.warning("The pool named:" + id + " is invalid and will be ignored");
                        continue;
                    }
                    Validity status = pool.validity();
                    // The sentence is recorded before the switch, so missing and invalid pools are
                    // also listed in the summary with their status name.
                    poolSentences.add( getPoolSentence(locator, id, status));
                    switch (status) {
                        case VALID:
                                log.fine("The pool named: " + id + " is valid");
                                configured = true;
                                break;
                        case NOT_PRESENT:
                                log.warning("The pool named: " + id + " is missing and will be ignored: " + pool.error().getMessage());
                                log.fine(pool.error());
                                break;
                        case INVALID:
                                // A template configuration reports INVALID but is expected, so it
                                // is logged at fine level instead of as a warning.
                                boolean isTemplatePool = isTemplatePool(pool.error());
                                if (isTemplatePool) {
                                    log.fine("The pool named: " + id + " is a template pool" );
                                    configured = true;
                                    break;
                                } else {
                                    log.warning("The pool named: " + id + " is invalid and will be ignored: " + pool.error().getMessage());
                                    log.fine(pool.error());
                                    break;
                                }
                        default: break;
                    }
                }
            }
            if (!configured) {
                log.info("No pools configured yet");
            } else {
                logPools(poolSentences, log);
            }
        }
    }
    private void logPools(List<String> poolSentences, Log log) {
        StringBuilder validPoolInfo = new StringBuilder("\n\nMapped local pools from " + confPath + File.separator + "databases:");
        // Each sentence begins with its first padded path, so sorting orders the table by each
        // pool's first URL path.
        Collections.sort(poolSentences);
        for(String poolSentence: poolSentences){
            validPoolInfo.append(poolSentence);
        }
        validPoolInfo.append("\n\n");
        log.info(validPoolInfo.toString());
    }

    private String getPoolSentence(JDBCPoolLocator locator, DataSourceIdentifier id, Validity status) {
        StringBuilder poolInfo = new StringBuilder();
        LocalPoolRequestMappers m =  new LocalPoolRequestMappers(log, mappers);
        // Only pools located by folder produce a sentence; any other locator yields an empty
        // string, which adds nothing to the table.
        if (locator instanceof PathLocator) {
            Path configPath =  ((PathLocator)locator).getPoolFolder();
            RequestMapper mapper = m.mapper(configPath);
            String mappedPath = mapper.getPattern();
            // Falls back to /ords when no request mappers were supplied.
            String contextPath = mappers != null ?  mappers.getContextPath() : "/ords";
            if (mappedPath.startsWith("/default")) {
                mappedPath = mappedPath.substring("/default".length());
            }
            StringBuilder hosts = new StringBuilder();
            // For a host mapping, every host is listed under each path line of the pool.
            if (mapper.isHostMapping()) {
                for (String host: mapper.hosts()) {
                    hosts.append(String.format("\n    host => %-30s", host));
                }
            }
            boolean hasPathOverrides = false;
            // Each override entry whose locator has this pool's id adds a line with the override's
            // pattern, so one pool can be listed under several paths.
            for (RequestMapper key: pathMappings.keySet()) {
                JDBCPoolLocator pathLocator = pathMappings.get(key);
                String poolPath = contextPath + key.getPattern();
                if (id.equals(pathLocator.id())){
                    hasPathOverrides = true;
                    // Columns are padded to 35, 30 and 10 characters so lines from different pools
                    // line up.
                    String formattedLine = String.format("\n  %-35s => %-30s => %-10s", formatPool(poolPath), pathLocator.id().pool(), status.name());
                    poolInfo.append(formattedLine);
                    poolInfo.append(hosts);
                }
            }
            // Entries in the per-pool table are matched by id as well, and each of their mappers
            // adds one line.
            for (JDBCPoolLocator poolLocator: poolPathMappings.keySet()) {
                if (poolLocator.id().equals(locator.id())) {
                    for (RequestMapper key : poolPathMappings.get(poolLocator)) {
                        String poolPath = contextPath + key.getPattern();
                        hasPathOverrides = true;
                        String formattedLine = String.format("\n  %-35s => %-30s => %-10s", formatPool(poolPath), id.pool(), status.name());
                        poolInfo.append(formattedLine);
                        poolInfo.append(hosts);
                    }
                }
            }
            // Only when no override matched is the pool listed under the path derived from its own
            // folder.
            if (!hasPathOverrides) {
                String poolPath = contextPath + mappedPath;
                String formattedLine = String.format("\n  %-35s => %-30s => %-10s", formatPool(poolPath), id.pool(), status.name());
                poolInfo.append(formattedLine);
                poolInfo.append(hosts);
            }
        }
        return poolInfo.toString();
    }

    // Strips a trailing wildcard from the mapped pool path
    public String formatPool(String pool) {
        String formatted = pool;
        if (pool.endsWith("*")) {
            formatted = pool.substring(0, pool.length()-1);
       }
       return formatted;
    }

    private boolean isTemplatePool(Throwable error) {
        // A null error fails the instanceof test and counts as not a template.
        return error instanceof ConnectionPoolException &&
               ((ConnectionPoolException) error).error() == ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE;
    }

    @Override
    public void shutdown() { }
}
