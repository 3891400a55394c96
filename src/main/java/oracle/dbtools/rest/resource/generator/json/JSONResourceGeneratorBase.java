/*
 * Base for generators that run a JDBC query and hand its ResultSet to an item or collection
 * resource. service first converts XML script content into derived metadata, then opens a bindable
 * query from it. The resourceType fixed at construction decides which resource renders the rows;
 * the collection path also starts pagination before executing the query. The two builder methods
 * copy shared metadata settings plus the extra settings of JDBC and duality-view metadata. Any
 * Throwable raised during querying or rendering is translated through AutoRestGeneratorErrors.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.ResourceType;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.XMLResourceUtility;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCDualityViewGeneratorMetadata;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Provide the foundation for JDBC based JSON resource generators. These provide single item and
 * collection results.
 */
public abstract class JSONResourceGeneratorBase implements ResourceGenerator {

  private final Pagination pagination;
  private final JDBCResources jdbc;
  private final JDBCCollectionResources resources;
  /**
   * Chooses the item or collection path in service. Any other value runs neither path: the query
   * is opened and closed without being executed.
   */
  private final ResourceType resourceType;
  private final SQLDependencies sqlDeps;

  /**
   * Create a new JDBC base resource generator.
   *
   * @param jdbc The JDBC resources container.
   * @param resources The JDBC result resources.
   * @param pagination The pagination manager.
   * @param resourceType The result resource type.
   * @param sqlDeps The SQL dependencies.
   */
  protected JSONResourceGeneratorBase(
      JDBCResources jdbc,
      JDBCCollectionResources resources,
      Pagination pagination,
      ResourceType resourceType,
      SQLDependencies sqlDeps) {
    this.jdbc = jdbc;
    this.resources = resources;
    this.pagination = pagination;
    this.resourceType = resourceType;
    this.sqlDeps = sqlDeps;
  }

  @Override
  public void service(
      ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // A local variable, so XML content can be swapped for derived metadata that every later step
    // then uses.
    ResourceGeneratorMetadata specificMetadata = metadata;
    if (specificMetadata.content().contentKind() == ResourceHandlerContent.ContentKind.XML) {
      specificMetadata =
          XMLResourceUtility.createMetadataFromScriptXML(specificMetadata, sqlDeps, request);
    }
    // The statement is closed after the inner ResultSet, because nested try-with-resources close
    // from the inside out.
    try (BindableQuery stmt = jdbc.query(specificMetadata, request)) {
      switch (resourceType) {
        case ITEM:
          {
            try (ResultSet rs = stmt.executeQuery()) {
              itemResource(specificMetadata).generate(request, response, rs);
            }
            break;
          }
        case COLLECTION:
          {
            // Pagination state is created from the request and the metadata's pagination settings
            // before the query runs, and the same state is then passed to the collection
            // generator.
            PaginationState state =
                pagination.startPagination(request, specificMetadata.pagination());
            try (ResultSet rs = stmt.executeQuery()) {
              collectionResource(specificMetadata).generate(request, response, rs, state);
            }
            break;
          }
        // Unhandled resource types write nothing to the response.
        default:
          break;
      }
    } catch (Throwable t) {
      // Catching Throwable sends every failure through the same handler, including
      // ServletException, IOException and Errors raised while rendering.
      throw AutoRestGeneratorErrors.getInstance().handle(t);
    }
  }

  /**
   * Create a new collection resource instance.
   *
   * @param metadata The resource generator metadata.
   * @return A newly allocated collection resource instance.
   */
  protected JDBCCollectionResource collectionResource(ResourceGeneratorMetadata metadata) {
    // Collections also take a page size from the pagination limit and a describedBy value, neither
    // of which is set on items.
    JDBCCollectionResource.Builder collection = resources.collection();
    collection
        .editable(metadata.editable())
        .pageSize(metadata.pagination().limit())
        .describedBy(metadata.describedBy())
        .resourceBundle(metadata.resourceBundle());
    // The two instanceof checks are independent, so metadata matching both types receives both
    // sets of settings.
    if (metadata instanceof JDBCResourceGeneratorMetadata) {
      JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata) metadata;
      collection.hasMetadata(jdbcMetadata.hasMetadata());
      collection.ignoreFields(jdbcMetadata.ignoredFields());
      collection.includeKeyFields(jdbcMetadata.includeKeyFields());
      collection.keyFields(jdbcMetadata.keyFields());
    }
    if (metadata instanceof JDBCDualityViewGeneratorMetadata) {
      // Duality-view metadata always maps each item to the root object.
      collection.mapItemToRootObject(true);
    }
    return collection.build();
  }

  /**
   * Create a new item resource instance.
   *
   * @param metadata The resource generator metadata.
   * @return A newly allocated item resource instance.
   */
  protected JDBCItemResource itemResource(ResourceGeneratorMetadata metadata) {
    // Mirrors collectionResource, but without page size or describedBy, since a single item is not
    // paginated.
    JDBCItemResource.Builder item = resources.item();
    item.editable(metadata.editable());
    item.resourceBundle(metadata.resourceBundle());
    if (metadata instanceof JDBCResourceGeneratorMetadata) {
      JDBCResourceGeneratorMetadata jdbcMetadata = (JDBCResourceGeneratorMetadata) metadata;
      item.hasMetadata(jdbcMetadata.hasMetadata());
      item.ignoreFields(jdbcMetadata.ignoredFields());
      item.includeKeyFields(jdbcMetadata.includeKeyFields());
      item.keyFields(jdbcMetadata.keyFields());
    }
    if (metadata instanceof JDBCDualityViewGeneratorMetadata) {
      item.mapItemToRootObject(true);
    }
    return item.build();
  }
}
