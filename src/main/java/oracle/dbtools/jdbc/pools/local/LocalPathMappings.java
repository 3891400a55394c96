/*
 * Builds the tables that route HTTP requests to local JDBC pools. `from` scans the pools folder
 * for pool folders that have a paths file and feeds each one to a Builder. The Builder files a
 * pool under hostname pools when Hostnames.hasHostnames is true for its folder, and under default
 * pools otherwise. `build` passes both maps to the constructor, which turns each path string into
 * a RequestMapper through the shared RequestMappers. While doing so it drops base paths claimed by
 * more than one default pool and records those pools as invalid. `map(request)` searches the
 * default table, and `map(request, locator)` searches only the mappers of one hostname pool.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

public class LocalPathMappings {

    /**
     * Default-pool table. It is a LinkedHashMap, so map(request) tries mappers in the order the
     * pools and their paths were read.
     */
    private final Map<RequestMapper, JDBCPoolLocator> pathMappings;
    /**
     * Per-pool mappers for hostname pools. Clashes are not checked here, so two pools may hold
     * equal mappers.
     */
    private final Map<JDBCPoolLocator, Set<RequestMapper>> poolPathMappings;
    private final Log log;
    /**
     * Pools that lost at least one base path to a clash. Their other, unclashed paths remain in
     * pathMappings.
     */
    private final Set<JDBCPoolLocator> invalidPoolLocators;
    
    /**
     * `mappings` holds the default pools, which are checked for clashes, and `poolMappings` holds
     * the hostname pools, which are copied as they are.
     */
    private LocalPathMappings(
            Log log, 
            Map<JDBCPoolLocator, Paths> mappings, 
            RequestMappers mappers,
            Map<JDBCPoolLocator, Paths> poolMappings) {
        this.log = log;
        
        Map<RequestMapper, JDBCPoolLocator> byPath = new LinkedHashMap<>();
        Map<JDBCPoolLocator, Set<RequestMapper>> byPool = new LinkedHashMap<>();
        
        Set<JDBCPoolLocator> invalidatedPools = new HashSet<>();
        // Remembers clashed mappers, so that a third claimant is also invalidated and the path is
        // not inserted again. Example: pools A, B and C all list x. A is inserted, then B clashes:
        // x is removed and A and B are marked invalid. C then hits this set, is marked invalid,
        // and x stays unmapped.
        Set<RequestMapper> clashedMappers = new HashSet<>();
        
        for (Map.Entry<JDBCPoolLocator, Paths> entry : mappings.entrySet()) {
            Paths paths = entry.getValue();
            JDBCPoolLocator locator = entry.getKey();
            
            for (String path : paths.paths()) {
                // Duplicates are detected through RequestMapper equals and hashCode, because the
                // mappers are used as hash keys.
                RequestMapper mapper = mappers.basePath(path);
                // A base path claimed by two or more pools is dropped from the table and all of them
                // are recorded as invalid. Each pool's other paths stay mapped.
                if (clashedMappers.contains(mapper)) {
                    invalidatedPools.add(locator);
                    continue;
                }
                // This also fires when a single pool lists the same path twice. The pool is then
                // invalidated, and the warning names it on both sides.
                if (byPath.containsKey(mapper)) {
                    JDBCPoolLocator existingLocator = byPath.remove(mapper);
                    clashedMappers.add(mapper);
                    invalidatedPools.add(existingLocator);
                    invalidatedPools.add(locator);
                    
                    LocalPathMappings.this.log.warning(
                        "The pools named: " + locator.id() + " and " + existingLocator.id() +
                        ", contain duplicated entry: " + mapper + " in paths file and will be ignored"
                    );
                    continue;
                }
                
                byPath.put(mapper, locator);
            }
        }
        
        for (Map.Entry<JDBCPoolLocator, Paths> entry : poolMappings.entrySet()) {
            JDBCPoolLocator locator = entry.getKey();
            Paths paths = entry.getValue();
            
            // A HashSet, so the order in which one pool's mappers are tried by map(request,
            // locator) is unspecified.
            Set<RequestMapper> poolMappers = new HashSet<>();

            for (String path : paths.paths()) {
                RequestMapper mapper = mappers.basePath(path);
                poolMappers.add(mapper);
            }
            
            // The keys come from a map, so each locator arrives only once.
            byPool.putIfAbsent(locator, poolMappers);
        }
        
        this.pathMappings = byPath;
        this.poolPathMappings = byPool;
        this.invalidPoolLocators  = invalidatedPools;
    }
    
    /**
     * Returns the internal map itself, so changes made by a caller alter routing.
     */
    public Map<RequestMapper, JDBCPoolLocator> getMappingTable() {
        return pathMappings;
    }
    
    public Map<JDBCPoolLocator, Set<RequestMapper>> getPoolMappingTable() {
        return poolPathMappings;
    }
    
    /**
     * Linear scan in insertion order. When more than one mapper matches, the earliest-read pool
     * and path wins.
     */
    public Optional<LocalPathMapping> map(HttpServletRequest request) {
        for(Map.Entry<RequestMapper, JDBCPoolLocator> entry : pathMappings.entrySet()) {
            if (entry.getKey().matches(request))
                return Optional.of(new LocalPathMapping(entry.getKey(), entry.getValue()));
        }
        
        return Optional.empty();
    }
    
    /**
     * Consults only hostname pools, so a locator known only from the default table yields empty.
     * The match relies on the locator's equals method.
     */
    public Optional<LocalPathMapping> map(HttpServletRequest request, JDBCPoolLocator locator) {
        
        for (Map.Entry<JDBCPoolLocator, Set<RequestMapper>> entry : poolPathMappings.entrySet()) {
            if (entry.getKey().equals(locator)) {
                Set<RequestMapper> mappers = entry.getValue();
                if (mappers != null) {
                    for (RequestMapper mapper : mappers) {
                        if (mapper.matches(request))
                            return Optional.of(new LocalPathMapping(mapper, locator));
                    } 
                }
            }
        }
                
        return Optional.empty();
    }
    
    /**
     * True for any hostname pool, even one whose set of mappers is empty. False for pools that
     * appear only in the default table.
     */
    public boolean hasLocalPathMappings(JDBCPoolLocator locator) {
        for (Map.Entry<JDBCPoolLocator, Set<RequestMapper>> entry : poolPathMappings.entrySet()) {
            if (entry.getKey().equals(locator)) {
                return true;
            }
        }
        
        return false;
    }
    
    public Set<JDBCPoolLocator> getInvalidPoolLocators() {
        return this.invalidPoolLocators;
    }
    
    @Override
    public String toString() {
        return "paths:[" + pathMappings + "], poolPathMappings:[" + poolPathMappings +"]";
    }
    

    static Builder builder(
            Log log,
            ConfigurationContext configurationContext, 
            Wallets wallets,
            LocalResourceModules localModules,
            RequestMappers mappers) {
        return new Builder(log, configurationContext, wallets, localModules, mappers);
    }
    
    /**
     * Returns null rather than empty mappings when the dependencies have no pools folder. A
     * maxDepth of 1 in Files.find also tests the pools folder itself as well as its direct
     * children.
     */
    static LocalPathMappings from(LocalDependencies deps, RequestMappers mappers) throws IOException {
        Log log = deps.log();
        
        Path poolsFolder = deps.poolsFolder();
        if (poolsFolder != null) {
            Builder pathsBuilder = builder(deps.log(), deps.configurationContext(), deps.wallets(), deps.localModules(), mappers);
            try (Stream<Path> matches = Files.find(poolsFolder, 1, LocalPathMappings::isTenantedPoolFolder)) {
                // forEachOrdered keeps the listing order, which sets match priority and decides
                // which pool counts as the existing one in clash warnings.
                matches.forEachOrdered((f) -> { try {
                    pathsBuilder.add(f);
                } catch (IOException e) {
                   log.warning(e);
                }});
                // Returned inside the try block, so the directory stream is closed by
                // try-with-resources after the Builder has finished.
                return pathsBuilder.build();
            }           
        }

        return null;
    }
    
    /**
     * Keeps only directories that contain a regular pool.xml and for which Paths.hasPaths is true.
     */
    private static boolean isTenantedPoolFolder(Path entry, BasicFileAttributes attributes) {
        return attributes.isDirectory()
                && LocalPoolLocator.isPoolFolder(entry)
                && Paths.hasPaths(entry);
    }
    
    static class Builder {
        
        private final ConfigurationContext configurationContext;
        private final LocalResourceModules localModules;
        private final Log log;
        private final RequestMappers mappers;
        private final Map<JDBCPoolLocator, Paths> defaultPathMappings;
        private final Map<JDBCPoolLocator, Paths> poolMappings;
        private final Wallets wallets;
       
        private Builder(
                Log log,
                ConfigurationContext configurationContext,
                Wallets wallets,
                LocalResourceModules localModules,
                RequestMappers mappers) {
            this.log = log;
            this.configurationContext = configurationContext;
            this.wallets = wallets;
            this.localModules = localModules;
            this.mappers = mappers;
            this.defaultPathMappings = new LinkedHashMap<JDBCPoolLocator, Paths>();
            this.poolMappings = new LinkedHashMap<JDBCPoolLocator, Paths>();
        }
        
        /**
         * Skips a folder without pool.xml. A read failure is logged as severe and the folder is
         * skipped, so one bad folder does not stop the scan.
         */
        public Builder add(Path poolFolder) throws IOException {
            try {
                LocalPoolLocator locator = new LocalPoolLocator(
                        this.configurationContext, 
                        wallets,
                        localModules,
                        poolFolder
                );
                
                if (!locator.isPoolFolder())
                    return this;
                
                Paths paths = Paths.read(poolFolder, log);
                if (Hostnames.hasHostnames(poolFolder))
                    return addPoolPaths(paths, locator);                
                else 
                    return addDefaultPaths(paths, locator);
            } catch(IOException ioe) {
                log.severe("Error while attempting to read: " + poolFolder.toAbsolutePath().toString());
                log.severe(ioe);
                return this;
            }
        }
        
        private Builder addPoolPaths(Paths paths, LocalPoolLocator locator) {                
            // Locators for the same folder are equal, so adding a folder twice keeps the first
            // Paths read.
            poolMappings.putIfAbsent(locator, paths);
            return this;
        }
        
        /**
         * Public and typed on JDBCPoolLocator, so pools that were not found by the folder scan can
         * also be given default paths.
         */
        public Builder addDefaultPaths(Paths paths, JDBCPoolLocator locator) {                
            // Keyed by pool, so pools with equal Paths are all added and their paths clash.
            defaultPathMappings.putIfAbsent(locator, paths);
            return this;
        }
        
        /**
         * The constructor copies the entries into new maps, so add calls made after build do not
         * change an instance already built.
         */
        public LocalPathMappings build() {
            return new LocalPathMappings(log, defaultPathMappings, mappers, poolMappings);
        }
    }
}
