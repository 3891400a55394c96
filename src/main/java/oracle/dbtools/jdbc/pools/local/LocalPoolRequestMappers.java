/*
 * Builds the RequestMapper that decides which requests a pool folder serves. A folder with a
 * regular hostnames file gets a mapper for any path on the hosts read from that file, one host per
 * line through CommentedLineReader. Any other folder gets a base-path mapper named after the
 * folder in lower case. For example, folder Sales serves base path sales.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.util.CommentedLineReader;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

public class LocalPoolRequestMappers {
    
    private final Log log;
    private final RequestMappers mappers;
    
    private static final String HOST_NAMES = "hostnames";

    private static final String COMMENT = "^\\s#.*$";
    
    public LocalPoolRequestMappers(Log log, RequestMappers mappers) {
        this.log = log;
        this.mappers = mappers;
    }
    
    public RequestMapper mapper(Path poolFolder) {
        Path hostNames = poolFolder.resolve(HOST_NAMES);
        if (Files.isRegularFile(hostNames)) {
            // Starts from the any-path mapper and adds hosts to it, so path plays no part in
            // matching.
            RequestMapper.Builder mapper = mappers.anyPath().modify();
            try (BufferedReader reader = Files.newBufferedReader(hostNames, StandardCharsets.UTF_8);) {
                CommentedLineReader lines = new CommentedLineReader(reader);
                
                for(String line = lines.readLine(); null != line; line = lines.readLine()) {
                    // Surrounding whitespace is trimmed before each host is added.
                    String host = line.trim();
                    mapper.host(host);                  
                }         
            } catch(IOException ioe) {
                // The hosts read before the failure are kept, and a mapper is still built from
                // them.
                log.severe("Error while attempting to read: " + hostNames.toAbsolutePath().toString());
                log.severe(ioe);
            }
            return mapper.build();
        } else {
            String basePath = poolFolder.getFileName().toString().toLowerCase();
            return mappers.basePath(basePath);            
        }
    }
}
