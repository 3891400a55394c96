/*
 * Loads a pool's privileges once, at construction, from privileges.json in the pool's folder, then
 * answers authorization and module-privilege questions by delegating to the resulting
 * JSONPrivilegeSet. A missing file and an unreadable one both end in a set built without a
 * document; the read failure is logged as severe. Neither case makes construction fail.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.jdbc.pools.JDBCPoolPrivileges;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.xml.ModulePrivileges;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

/**
 * The privileges of a local pool: those defined in the file <code>privileges.json</code> of the
 * pool's folder, in the form {@link JSONPrivilegeSet} reads. A pool without the file has none; a
 * file that can't be read is logged and the pool has none.
 */
class LocalPoolPrivileges implements JDBCPoolPrivileges, ModulePrivileges {

    private final JSONPrivilegeSet privileges;

    LocalPoolPrivileges(final Log log, final JSONPrivilegeSet.Dependencies deps, final Path poolFolder) {
        this.privileges = read(log, deps, poolFolder.resolve(PRIVILEGES_FILE));
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(final HttpServletRequest request) {
        // Unwraps the matched target; null means no mapping from the file covers the request.
        final MatchedTarget<AuthorizationConstraint> matched = privileges.mappings().authorizationConstraint(request);
        return matched == null ? null : matched.target();
    }

    @Override
    public AuthorizationMappings mappings() {
        return privileges.mappings();
    }

    @Override
    public String modulePrivilege(final String moduleName) {
        return privileges.modulePrivilege(moduleName);
    }

    @Override
    public String toString() {
        return "LocalPoolPrivileges [" + privileges.mappings() + "]";
    }

    private static JSONPrivilegeSet read(final Log log, final JSONPrivilegeSet.Dependencies deps, final Path file) {
        try {
            // Only a regular file is read; an absent path or a directory skips straight to the set
            // built without a document.
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    return new JSONPrivilegeSet(deps, in);
                } catch (final IOException e) {
                    log.severe("Unable to read the privileges: " + file);
                    log.severe(e);
                }
            }
            // Reached when there is no file or its read failed. The outer catch only ever sees an
            // IOException from this construction, and rethrows it unchecked out of the
            // constructor.
            return new JSONPrivilegeSet(deps, null);
        } catch (final IOException e) {
            // nothing is read without a document
            throw new UncheckedIOException(e);
        }
    }

    private static final String PRIVILEGES_FILE = "privileges.json";
}
