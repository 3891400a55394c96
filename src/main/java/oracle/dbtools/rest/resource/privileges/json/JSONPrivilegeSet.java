package oracle.dbtools.rest.resource.privileges.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.modules.xml.ModulePrivileges;

/**
 * Privileges defined in a JSON document:
 *
 * <pre>
 * { "privileges": [ { "name": "example.privilege", "label": "Example", "description": "...",
 *                     "roles": [ "Example Role" ], "patterns": [ "/example/*" ], "modules": [ "example" ] } ] }
 * </pre>
 *
 * A privilege protects the paths its patterns match and the modules it names, and is held by the
 * roles it lists. A privilege with a label and a description is one an end user is asked to grant.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class JSONPrivilegeSet implements ModulePrivileges {

	/**
	 * The services privilege sets are read with.
	 */
	public static class Dependencies {

		public Dependencies(JSONObjects json, AuthorizationConstraints auth, Log log) {
			this.json = json;
			this.auth = auth;
			this.log = log;
		}

		final AuthorizationConstraints auth;
		final JSONObjects json;
		final Log log;
	}

	/**
	 * @param deps the services
	 * @param in   the JSON document, null for no privileges
	 * @throws IOException if the document can not be read or is not valid
	 */
	public JSONPrivilegeSet(Dependencies deps, Reader in) throws IOException {
		// A null reader skips parsing and gives an empty mapping set and no module privileges.
		AuthorizationMappings.Builder mappings = deps.auth.mappingsBuilder();
		if (in != null) {
			JSONNode node;
			try {
				node = deps.json.read(in);
			} catch (JSONIOException | IllegalStateException e) {
				throw new IOException(e);
			}
			// A null node leaves the set empty. Any other document that is not an object holding a
			// "privileges" array is rejected.
			Object privileges = node instanceof JSONObject ? ((JSONObject) node).get(PRIVILEGES) : null;
			if (privileges instanceof JSONArray) {
				for (Object privilege : ((JSONArray) privileges).values()) {
					// Entries that are not objects are skipped without a warning.
					if (privilege instanceof JSONObject) {
						add((JSONObject) privilege, mappings, deps.log);
					}
				}
			} else if (node != null) {
				throw new IOException("The privileges document has no " + PRIVILEGES + " array");
			}
		}
		this.mappings = mappings.build();
	}

	/**
	 * @return the paths the privileges protect, each with its constraint
	 */
	public AuthorizationMappings mappings() {
		return mappings;
	}

	@Override
	public String modulePrivilege(String moduleName) {
		return moduleName == null ? null : modules.get(moduleName);
	}

	private void add(JSONObject privilege, AuthorizationMappings.Builder mappings, Log log) {
		String name = text(privilege.get("name"));
		if (name == null) {
			log.warning("A privilege without a name is skipped");
			return;
		}
		String label = text(privilege.get("label"));
		String description = text(privilege.get("description"));
		List<String> roles = texts(privilege.get("roles"));
		// Here only null counts as missing, so a present but empty label still selects the
		// end-user form.
		AuthorizationConstraint constraint = label != null && description != null
				? new EndUserAuthorizationConstraintImpl(name, roles, Translatables.notTranslatable(label),
						Translatables.notTranslatable(description), new AuthenticationChallenge<?>[0])
				: new PrivilegeConstraintImpl(name, roles, new AuthenticationChallenge<?>[0]);
		for (String pattern : texts(privilege.get("patterns"))) {
			try {
				// One invalid pattern is logged and skipped; the privilege's other patterns and
				// its modules are still added.
				mappings.add(ROUTES.routePattern(pattern), constraint);
			} catch (IllegalArgumentException e) {
				log.warning("The pattern " + pattern + " of the privilege " + name + " is not valid");
			}
		}
		for (String module : texts(privilege.get("modules"))) {
			// A module named by several privileges keeps the one added last, because put replaces
			// the earlier name.
			modules.put(module, name);
		}
	}

	private static String text(Object value) {
		// Non-text values such as numbers are taken by their toString form.
		return value == null ? null : value.toString();
	}

	/**
	 * Anything that is not an array gives an empty list. Null entries in an array are dropped.
	 */
	private static List<String> texts(Object values) {
		List<String> texts = new ArrayList<>();
		if (values instanceof JSONArray) {
			for (Object value : ((JSONArray) values).values()) {
				if (value != null) {
					texts.add(value.toString());
				}
			}
		}
		return texts;
	}

	private static final String PRIVILEGES = "privileges";
	private static final RoutePatterns ROUTES = RoutePatterns.getInstance();

	private final AuthorizationMappings mappings;
	/**
	 * Filled only while the constructor runs and never changed afterwards. The order in which
	 * modules were added is kept.
	 */
	private final Map<String, String> modules = new LinkedHashMap<>();
}
