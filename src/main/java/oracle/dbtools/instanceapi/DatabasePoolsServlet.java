/*
 * Serves JSON views of the JDBC pool cache: a collection listing every cached pool, and a single
 * pool with its lifecycle state and statistics. doGet matches the request against the three path
 * templates. The collection template lists all pools, and the item templates parse a
 * "pool,type[,service]" segment into a DataSourceIdentifier. The two static maps convert between
 * pool types and two-letter abbreviations, so that path() builds item links the item templates can
 * parse back. Both views stream JSON through a JSONWriter, and each object closes with a links
 * array written by startLinks, hyperlink and endLinks, called in that order.
 */
package oracle.dbtools.instanceapi;

import static oracle.dbtools.instanceapi.InstanceAPIConstants.DATABASE_POOLS_SERVLET_PATH;
import static oracle.dbtools.instanceapi.InstanceAPIConstants.PLUGIN_NAME;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;

@Dispatches({
  @PathTemplate(
    name="collection",
    value=DATABASE_POOLS_SERVLET_PATH
  ),
  @PathTemplate(
    name="item_3key",
    value=DATABASE_POOLS_SERVLET_PATH + ":pool,type,service"
  ),
  @PathTemplate(
    name="item_2key",
    value=DATABASE_POOLS_SERVLET_PATH + ":pool,type"
  )}
)
@BelongsTo(PLUGIN_NAME)
@Provides
public class DatabasePoolsServlet extends HttpServletBase {
  private static final long serialVersionUID = -3273094406722555870L;
  
  private final JSONObjects jsonObjects;

  private final JSONStreams jsonStreams;

  private final PathTemplates pathTemplates;

  private final JDBCPoolCache pools;

  private final VersionedPlugins versionedPlugins;

  @Inject
  public DatabasePoolsServlet(JDBCPoolCache pools, JSONStreams jsonStreams,
      JSONObjects jsonObjects, PathTemplates pathTemplates,
      VersionedPlugins versionedPlugins) {
    this.pools = pools;
    this.jsonStreams = jsonStreams;
    this.jsonObjects = jsonObjects;
    this.pathTemplates = pathTemplates;
    this.versionedPlugins = versionedPlugins;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
    MultiMap<String,String> parameters = uriTemplate.parameters();
    // Any template name other than the two item names falls through to the collection listing, and
    // that includes "collection".
    switch (uriTemplate.name()) {
    default:
      getCollection(req, resp);
      break;

    case "item_2key":
    case "item_3key":
      // extract/calculate EXACTLY which database pool this HTTP invocation
      // wants
      String poolName = parameters.get("pool");
      // An unknown or missing abbreviation gives null from the map, and the builder then uses
      // LOCAL, so "db1,xx" is looked up as the LOCAL pool db1.
      PoolType poolType = ABBREVIATION_POOL_TYPE.get(parameters.get("type"));
      // Two-key paths get an empty service, so "db1,pl" identifies pool db1 with type PLSQL and
      // service "".
      String service = uriTemplate.name().equals("item_3key") ? parameters.get("service") : "";
      DataSourceIdentifier id = DataSourceIdentifier.builder(poolName)
          .poolType(poolType == null ? PoolType.LOCAL : poolType)
          .service(service)
          .build();
      getItem(req, resp, id);
      break;
    }
  }

  // Closes the array that startLinks opened; the two calls must stay paired or the JSON object is
  // left unbalanced.
  private void endLinks(JSONWriter json) {
    json.endArray();
  }

  // The raw cast copies the cached entries into a mutable list so they can be sorted by each
  // entry's toString(), which gives the listing a repeatable order.
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void getCollection(HttpServletRequest req,
      HttpServletResponse resp) throws IOException {
    try {
      // The request URI serves as the collection's self link and as the base for item links; when
      // it ends with the path's trailing slash, resolving "db1,pl" gives
      // ".../database-pools-cache/db1,pl".
      URI uri = URIs.uri(req);
      Appendable out = resp.getWriter();
      resp.setContentType(ContentTypes.JSON.mediaType());
      JSONWriter json = jsonStreams.jsonWriter(out);
      json.startObject();
      json.propertyName("items");
      json.startArray();
      List<Map.Entry<DataSourceIdentifier,MaybeValid<JDBCPool>>> poolsSorted = (List) pools.cached().stream().collect(Collectors.toList());
      Collections.sort(poolsSorted, (o1,o2) -> o1.toString().compareTo(o2.toString()));
      for (Map.Entry<DataSourceIdentifier,? extends MaybeValid<JDBCPool>> entry : poolsSorted) {
        DataSourceIdentifier id = entry.getKey();
        String path = path(id);
        MaybeValid<JDBCPool> pool = entry.getValue();
        json.startObject();
        json.property("id", id.toString());
        json.property("created", pool.created().toString());
        json.property("validity", pool.validity().toString().toLowerCase());
        // Connection counts appear only for a valid pool; an invalid entry carries its error
        // message instead, so clients must check validity before they read counts.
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
        hyperlink(json, "self", uri.resolve(path).toASCIIString());
        endLinks(json);      
        json.endObject();
      }
      json.endArray();
      startLinks(json);
      hyperlink(json, "self", uri.toASCIIString());
      hyperlink(json, "describedby", versionedPlugins.versionedPlugin(req).metadataCatalogURI().toASCIIString());
      endLinks(json);
      json.endObject();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void getItem(HttpServletRequest  req,
                       HttpServletResponse resp,
                       DataSourceIdentifier id) throws ServletException,
                                                       IOException {
    try {
      URI uri = URIs.uri(req);
      // Resolving "./" drops the last path segment, so ".../database-pools-cache/db1,pl" becomes
      // ".../database-pools-cache/", the collection link.
      URI base = uri.resolve("./");
      // A null entry means the cache holds no pool for this identifier; the response is then a 404
      // with no body.
      MaybeValid<JDBCPool> pool = pools.cached(id);
      if (pool == null) {
        // the identified pool does not exist yet
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      } else {
        Appendable out = resp.getWriter();
        resp.setContentType(ContentTypes.JSON.mediaType());
        JSONWriter json = jsonStreams.jsonWriter(out);
        json.startObject();
        json.property("id", id.toString());
        json.property("created", pool.created().toString());
        json.property("validity", pool.validity().toString().toLowerCase());
        if (pool.isValid()) {
          JDBCPool databasePool = pool.get();
          UniversalConnectionPool ucp = databasePool.universalConnectionPool();
          // The pool may expose no UniversalConnectionPool, and lifecycleState is then reported as
          // "unknown" rather than omitted.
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
          // Statistics are written as a map of bean properties, or as JSON null when the data
          // source returns none.
          jsonObjects.write(json, statistics == null ? null : Maps.beanAsMap(statistics));
        } else {
          json.property("error", pool.error().getMessage());
        }
        startLinks(json);
        hyperlink(json, "self", uri.toASCIIString());
        hyperlink(json, "collection", base.toASCIIString());
        hyperlink(json, "describedby", versionedPlugins.versionedPlugin(req).metadataCatalogURI().toASCIIString());
        endLinks(json);
        json.endObject();
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void hyperlink(JSONWriter json, String rel, String href) {
    json.startObject();
    json.property("rel", rel);
    json.property("href", href);
    json.endObject();
  }

  // Builds the item path segment that the item templates parse: pool db1 of type PLSQL gives
  // "db1,pl", and with service "svc" it gives "db1,pl,svc". A null or blank service is left out so
  // that the two-key form is used.
  private String path(DataSourceIdentifier id) {
    StringBuilder b = new StringBuilder();
    b.append(id.pool());
    b.append(',');
    b.append(_POOL_TYPE_ABBREVIATION.get(id.poolType()));
    if (id.service() != null && !id.service().trim().isEmpty()) {
      b.append(',');
      b.append(id.service() == null ? "" : id.service());
    }
    return b.toString();
  }

  private void startLinks(JSONWriter json) {
    json.propertyName("links");
    json.startArray();
  }

  // Each abbreviation must be unique, because the reverse map is built with Collectors.toMap,
  // which throws on duplicate keys.
  private static final Map<PoolType,String> _POOL_TYPE_ABBREVIATION =
    Immutables.maps().<PoolType,String>builder()
    .add(PoolType.PLSQL, "pl")
    .add(PoolType.APEX_LISTENER, "al")
    .add(PoolType.APEX_REST_PUBLIC_USER, "rt")
    .add(PoolType.ORDS_PUBLIC_USER, "pu")
    .add(PoolType.LOCAL, "lo")
    .add(PoolType.EMBEDDED, "em")
    .add(PoolType.REMOTE, "re")
    .build()
    ;
  
  // Used by doGet to turn a path abbreviation back into a PoolType. It must stay below the forward
  // map, because static initializers run in textual order and the forward map would otherwise
  // still be null.
  private static final Map<String,PoolType> ABBREVIATION_POOL_TYPE =
    _POOL_TYPE_ABBREVIATION.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), c -> c.getKey())) 
    ;
}
