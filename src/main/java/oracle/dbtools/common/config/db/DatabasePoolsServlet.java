/*
 * Serves a JSON view of the cached database pools and lets clients discard them, under a
 * collection path and an item path that carries pool name, type abbreviation and service separated
 * by commas. doGet and doDelete ask the injected PathTemplates which template matched: an item
 * request rebuilds a DataSourceIdentifier from the path, and anything else acts on the whole
 * cache. getCollection and getItem stream output through one JSONWriter each, and path() together
 * with the two static maps turns identifiers back into item paths that doGet and doDelete can
 * parse again.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;

@Dispatches({
    @PathTemplate(name = "collection", value = "_/api/database-pools-cache/"),
    @PathTemplate(name = "item", value = "_/api/database-pools-cache/:pool,type,service")})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Configurations")
@Provides
public class DatabasePoolsServlet extends HttpServlet {

  @Inject
  public DatabasePoolsServlet(
      DatabasePools pools,
      JSONStreams jsonStreams,
      JSONObjects jsonObjects,
      PathTemplates pathTemplates) {
    super();
    this.pools = pools;
    this.jsonStreams = jsonStreams;
    this.jsonObjects = jsonObjects;
    this.pathTemplates = pathTemplates;
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The item template supplies the pool, type and service parameters; the type is a two-letter
    // code that ABBREVIATION_POOL_TYPE turns back into a PoolType, so a code not in that map
    // yields a null pool type in the identifier.
    PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
    MultiMap<String, String> parameters = uriTemplate.parameters();
    // An item path removes one pool through destroy; any other matched template clears the whole
    // cache through invalidateAll.
    switch (uriTemplate.name()) {
    case "item":
      String poolName = parameters.get("pool");
      PoolType poolType = ABBREVIATION_POOL_TYPE.get(parameters.get("type"));
      String service = parameters.get("service");
      DataSourceIdentifier id = DataSourceIdentifier.builder(poolName).poolType(poolType).service(service).build();
      pools.destroy(id);
      break;
    default:
      pools.invalidateAll();
    }
    // Both branches reply 204 with no body, and the item branch does so whether or not the pool
    // was cached.
    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
    MultiMap<String, String> parameters = uriTemplate.parameters();
    switch (uriTemplate.name()) {
    case "item":
      String poolName = parameters.get("pool");
      PoolType poolType = ABBREVIATION_POOL_TYPE.get(parameters.get("type"));
      String service = parameters.get("service");
      DataSourceIdentifier id = DataSourceIdentifier.builder(poolName).poolType(poolType).service(service).build();
      getItem(req, resp, id);
      break;
    default:
      getCollection(req, resp);
    }
  }

  private void endLinks(JSONWriter json) {
    json.endArray();
  }

  // Writes {"items":[...]} with one object per entry in pools.cached(): id, created time and
  // lower-cased validity, then either live connection counts or the stored error message, then
  // self and edit links. Both links point to the same item URL, built by resolving path(id)
  // against the request's directory; for pool "default", type PLSQL and no service that is base
  // plus "default,pl,".
  private void getCollection(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    try {
      URI uri = URIs.uri(req);
      // Resolving "./" drops any last path segment after the final slash, so item paths resolve as
      // children of the collection URL.
      URI base = uri.resolve("./");
      Appendable out = resp.getWriter();
      resp.setContentType("application/json");
      JSONWriter json = jsonStreams.jsonWriter(out);
      json.startObject();
      json.propertyName("items");
      json.startArray();
      for (Map.Entry<DataSourceIdentifier, ? extends MaybeValid<DatabasePool>> entry : pools.cached()) {
        DataSourceIdentifier id = entry.getKey();
        String path = path(id);
        MaybeValid<DatabasePool> pool = entry.getValue();
        json.startObject();
        json.property("id", id.toString());
        json.property("created", pool.created().toString());
        json.property("validity", pool.validity().toString().toLowerCase());
        // Connection counts are read only from a valid pool, because only then does get() hold a
        // DatabasePool; an invalid entry reports error().getMessage() instead.
        if (pool.isValid()) {
          PoolDataSource ucp = pool.get().dataSource();
          json.propertyName("borrowedConnectionsCount");
          json.value(ucp.getBorrowedConnectionsCount());
          json.propertyName("availableConnectionsCount");
          json.value(ucp.getAvailableConnectionsCount());
        } else {
          json.property("error", pool.error().getMessage());
        }
        startLinks(json);
        hyperlink(json, "self", base.resolve(path).toASCIIString());
        hyperlink(json, "edit", base.resolve(path).toASCIIString());
        endLinks(json);
        json.endObject();
      }
      json.endArray();
      json.endObject();
    } catch (SQLException e) {
      // UCP count and statistics getters throw the checked SQLException, which is rethrown
      // unchecked here because doGet declares only ServletException and IOException.
      throw new RuntimeException(e);
    }
  }

  // Looks up a single cached pool and replies 404 with an empty body when the cache has no entry
  // for the identifier. Otherwise it writes the same fields as a collection item plus the UCP
  // lifecycle state and the pool statistics, and links self and edit to the request URI and
  // collection to its parent directory.
  private void getItem(HttpServletRequest req, HttpServletResponse resp, DataSourceIdentifier id) throws ServletException, IOException {
    try {
      URI uri = URIs.uri(req);
      URI base = uri.resolve("./");
      MaybeValid<DatabasePool> pool = pools.cached(id);
      if (pool == null) {
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      } else {
        Appendable out = resp.getWriter();
        resp.setContentType("application/json");
        JSONWriter json = jsonStreams.jsonWriter(out);
        json.startObject();
        json.property("id", id.toString());
        json.property("created", pool.created().toString());
        json.property("validity", pool.validity().toString().toLowerCase());
        if (pool.isValid()) {
          DatabasePool databasePool = pool.get();
          UniversalConnectionPool ucp = databasePool.universalConnectionPool();
          // A valid pool may have no UniversalConnectionPool behind it; its lifecycle state is
          // then reported as "unknown" rather than dereferencing null.
          if (ucp == null) {
            json.property("lifecycleState", "unknown");
          } else {
            json.property("lifecycleState", ucp.getLifeCycleState().toString().toLowerCase());
          }
          PoolDataSource pds = databasePool.dataSource();
          json.propertyName("borrowedConnectionsCount");
          json.value(pds.getBorrowedConnectionsCount());
          json.propertyName("availableConnectionsCount");
          json.value(pds.getAvailableConnectionsCount());
          json.propertyName("statistics");
          JDBCConnectionPoolStatistics statistics = pds.getStatistics();
          // Statistics are written as a map of their bean properties, or as JSON null when the
          // data source returns none.
          jsonObjects.write(json, statistics == null ? null : Maps.beanAsMap(statistics));
        } else {
          json.property("error", pool.error().getMessage());
        }
        startLinks(json);
        hyperlink(json, "self", uri.toASCIIString());
        hyperlink(json, "edit", uri.toASCIIString());
        hyperlink(json, "collection", base.toASCIIString());
        endLinks(json);
        json.endObject();
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  // Writes one {"rel":...,"href":...} object; it must be called between startLinks and endLinks so
  // that it lands inside the links array.
  private void hyperlink(JSONWriter json, String rel, String href) {
    json.startObject();
    json.property("rel", rel);
    json.property("href", href);
    json.endObject();
  }

  // Inverse of the item template's parameter parsing: pool, two-letter type code and service
  // joined by commas, with a null service written as empty. Example: pool "sales", type REMOTE,
  // service "hr" gives "sales,re,hr".
  private String path(DataSourceIdentifier id) {
    StringBuilder b = new StringBuilder();
    b.append(id.pool());
    b.append(',');
    b.append(_POOL_TYPE_ABBREVIATION.get(id.poolType()));
    b.append(',');
    b.append(id.service() == null ? "" : id.service());
    return b.toString();
  }

  // Opens the "links" array property; endLinks closes it, so the two must stay paired around the
  // hyperlink calls.
  private void startLinks(JSONWriter json) {
    json.propertyName("links");
    json.startArray();
  }

  // Cache of pools that is both read for GET responses and modified by DELETE.
  private final DatabasePools pools;
  private final JSONStreams jsonStreams;
  private final JSONObjects jsonObjects;
  private final PathTemplates pathTemplates;

  private static final long serialVersionUID = -3273094406722555870L;

  // Two-letter codes used in item paths for each PoolType; every code is distinct, which the
  // reverse map below depends on because Collectors.toMap throws on duplicate keys.
  private static final Map<PoolType, String> _POOL_TYPE_ABBREVIATION = Immutables.maps().builder().
      add(PoolType.PLSQL, "pl").add(PoolType.APEX_LISTENER, "al").add(PoolType.APEX_REST_PUBLIC_USER, "rt").
      add(PoolType.ORDS_PUBLIC_USER, "pu").add(PoolType.LOCAL, "lo").add(PoolType.EMBEDDED, "em").add(PoolType.REMOTE, "re").
      build();

  // Reverse of the map above, used when parsing the type segment of an item path.
  private static final Map<String,PoolType> ABBREVIATION_POOL_TYPE = _POOL_TYPE_ABBREVIATION.entrySet().stream().
      collect(Collectors.toMap(Map.Entry::getValue, c -> c.getKey()));
}
