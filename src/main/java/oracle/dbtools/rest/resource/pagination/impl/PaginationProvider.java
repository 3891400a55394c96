/*
 * Rewrites SQL statements so they return one page of rows, and computes the bind values that the
 * rewritten query needs from the request's pagination context. paginate wraps the query in one of
 * three shapes chosen by the fixed PaginationSyntax: a row_number() window filtered by :row_offset
 * and :row_count, or a LIMIT clause in either "offset, count" or "count offset offset" order.
 * paginationParameters then fills those binds plus the other implicit page parameters. The bind
 * values are tuned to the wrapper in use, so both methods must see the same syntax. Every
 * effective limit is capped by maximumLimit, and each page binds limit + 1 rows.
 */
package oracle.dbtools.rest.resource.pagination.impl;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.swagger.BindExtractor;
import oracle.dbtools.rest.metadata.catalog.swagger.BindExtractorImpl;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.resource.pagination.jdbc.PaginationSyntax;

@Provides({JDBCPagination.class,Pagination.class})
public class PaginationProvider implements JDBCPagination {
  // Upper bound that limit() applies to both client-requested and resource-default limits. It is
  // also passed into each PaginationStateImpl.
  private final long maximumLimit;
  private final PaginationSyntax paginationSyntax;
  private final BindExtractor bindExtractor;

  // Column alias given to the generated row number. ignore() reports it so the caller can drop
  // that column from results.
  public static final String IMPLICIT_ROW_NUMBER_COLUMN = "RN___";
  public PaginationProvider(long maximumLimit){
    // With no syntax given, the row_number() wrapper is used.
    this(maximumLimit, PaginationSyntax.ROW_NUMBER_WITH_ORDER);
  }

    public PaginationProvider(long maximumLimit, PaginationSyntax paginationSyntax){
      this(maximumLimit, paginationSyntax, new BindExtractorImpl());
    }

    public PaginationProvider(long maximumLimit, PaginationSyntax paginationSyntax, BindExtractor bindExtractor){
    this.maximumLimit = maximumLimit;
    this.paginationSyntax = paginationSyntax;
    this.bindExtractor = bindExtractor;
  }

  @Inject
  PaginationProvider(Configuration conf, @Optional Connection conn, BindExtractor bindExtractor){
      // Injection path: the cap comes from configuration and the syntax from the optional
      // connection via PaginationSyntax.from.
      this(maximumLimit(conf), paginationSyntax(conn), bindExtractor);
  }

  @Override
  public boolean ignore(String name) {
    return IMPLICIT_ROW_NUMBER_COLUMN.equals(name);
  }

  public long maximumLimit(){
    return maximumLimit;
  }

  @Override
  public Statement paginate(Statement stmt, PaginationMetadata metadata) {
    // The statement is left unchanged in five cases: pagination is off, the resource is not
    // paginated, it is handled on the result set, the statement already uses implicit pagination
    // parameters, or the query binds both :row_offset and :row_count itself.
    if(   metadata.type() == PaginationStrategy.NONE
       || metadata.type() == PaginationStrategy.NOT_PAGINATED
       || metadata.type() == PaginationStrategy.RESULT_SET_PAGINATION
       || ImplicitParameter.usesPaginationParameter(stmt)
       || hasManualPaginationInQuery(stmt)){
      return stmt;
    }

    // The prefix opens a subquery and the suffix closes it, so both must be added together or the
    // SQL is unbalanced.
    final Statement.Builder builder = stmt.modify();
    // Produces "limit :row_offset, :row_count". paginationParameters later rebinds those two names
    // to a zero-based offset and a row count for this form.
    if(paginationSyntax == PaginationSyntax.LIMIT) {
      builder.prepend(LIMIT_PAGINATE_PREFIX);
      builder.append(LIMIT_PAGINATE_SUFFIX);
      ROW_OFFSET.add(builder);
      ROW_COUNT.add(builder);
    }
    else if(paginationSyntax == PaginationSyntax.LIMIT_WITH_OFFSET) {
      builder.prepend(LIMIT_PAGINATE_PREFIX);
      builder.append(LIMIT_WITH_OFFSET_PAGINATE_SUFFIX);
      ROW_OFFSET.add(builder);
      ROW_COUNT.add(builder);
    }
    else
    if(paginationSyntax == PaginationSyntax.ROW_NUMBER_WITH_ORDER) {
      builder.prepend(AUTO_PAGINATE_PREFIX);
      builder.append(AUTO_PAGINATE_SUFFIX);
      if( PaginationStrategy.PAGE_OFFSET == metadata.type() ) {
          PAGE_OFFSET.add(builder);
      }
      FETCH_OFFSET.add(builder);
      FETCH_SIZE.add(builder);
      PAGE_SIZE.add(builder);
      ROW_OFFSET.add(builder);
      ROW_COUNT.add(builder);
  }
    return builder.build();
  }

    /**
     * Check to see if the query contains explicit pagination parameters :row_count and :row_offset. If the user has
     * defined their own pagination binds then pagination is not applied and they are just passed as named binds into
     * the query.
     *
     * @param stmt - The statement to scan.
     * @return true if the query contains :row_count and :row_offset, false if it does not.
     */
    private boolean hasManualPaginationInQuery(Statement stmt) {
        // Names are compared exactly. If only one of the two binds is present, the query is still
        // wrapped.
        List<Bind> binds = bindExtractor.getBinds(stmt.text());
        boolean hasRowCountBind = false;
        boolean hasRowOffsetBind = false;

        //Check for both :row_count and :row_offset to exist
        for(Bind bind: binds) {
            String bindName = bind.getName();
            if("row_count".equals(bindName)) {
                hasRowCountBind = true;
            } else if("row_offset".equals(bindName)) {
                hasRowOffsetBind = true;
            }
        }

        return hasRowCountBind && hasRowOffsetBind;
    }

  @Override
  public Map<String,Object> paginationParameters(PaginationMetadata metadata, HttpServletRequest request) {
    // Insertion order is kept, so binds appear in the order they are set below.
    final Map<String, Object> params = new LinkedHashMap<>();
    final PaginationContext ctx = paginationContext(request);
    // Computed before the branch because both paths use it. With no context it falls back to the
    // resource's own limit.
    final long limit = limit(ctx, metadata, maximumLimit());
    // No pagination context means the first page. For limit 25 the result is ROW_OFFSET 1,
    // PAGE_SIZE 26, ROW_COUNT rowCount(0,26) = 26, FETCH_OFFSET 0 and FETCH_SIZE 26. Only the NONE
    // strategy leaves the map empty here.
    if( ctx == null ) {
      final boolean paginated = PaginationStrategy.NONE != metadata.type();
      if( paginated ) {
        PAGE_OFFSET.bind(params, 0L);
        ROW_OFFSET.bind(params, 1L);
        PAGE_SIZE.bind(params, limit + 1);
        ROW_COUNT.bind(params, rowCount(0, limit+1));
        FETCH_OFFSET.bind(params, 0L);
        FETCH_SIZE.bind(params, limit+1);
      }
    } else {
      switch(metadata.type()) {
        // Example: pageOffset 2 and limit 25 give ROW_OFFSET 51, ROW_COUNT 75 + 1 = 76 (rows
        // 51..76, i.e. 26 rows), FETCH_OFFSET 50 and FETCH_SIZE 26.
        case PAGE_OFFSET:
          PAGE_OFFSET.bind(params, ctx.pageOffset());
          ROW_OFFSET.bind(params, rowOffset(ctx.pageOffset(),limit));
          PAGE_SIZE.bind(params, limit + 1);
          ROW_COUNT.bind(params, rowCount(ctx.pageOffset(),limit) + 1);
          FETCH_OFFSET.bind(params,  rowOffset(ctx.pageOffset(),limit) - 1); //value for fetch offset is one off from row offset to support next page link
          FETCH_SIZE.bind(params, limit + 1);
          break;
        // Example: itemOffset 10 and limit 25 give ROW_OFFSET 11, ROW_COUNT 36, FETCH_OFFSET 10
        // and FETCH_SIZE 26.
        case ITEM_OFFSET:
          ROW_OFFSET.bind(params, ctx.itemOffset() + 1);
          ROW_COUNT.bind(params, ctx.itemOffset() + limit + 1);
          PAGE_SIZE.bind(params, limit + 1);
          FETCH_OFFSET.bind(params,  ctx.itemOffset());
          FETCH_SIZE.bind(params, limit + 1);
          break;
        // When a context is present, any other strategy, including NONE and NOT_PAGINATED, is
        // rejected as a bad request.
        default:
          throw new BadRequestException();
      }
    }
    // The LIMIT wrappers take a zero-based offset and a row count: the fetch offset and size.
    if( paginationSyntax != PaginationSyntax.ROW_NUMBER_WITH_ORDER && params.containsKey(FETCH_OFFSET.name()) ) {
      // This overwrites the one-based values set above. Page 2 with limit 25 becomes row_offset 50
      // and row_count 26. Every branch that binds FETCH_OFFSET also binds FETCH_SIZE.
      ROW_OFFSET.bind(params, params.get(FETCH_OFFSET.name()));
      ROW_COUNT.bind(params, params.get(FETCH_SIZE.name()));
    }
    return params;
  }

  @Override
  public PaginationState startPagination(HttpServletRequest request, PaginationMetadata pagination) {
    PaginationContext ctx = paginationContext(request);
    // A context present on a non-paginated resource means the client asked to page something that
    // cannot be paged. The result is a 400 whose reason is tagged "query.string".
    if( PaginationStrategy.NOT_PAGINATED == pagination.type() && ctx != null ) {
      throw new BadRequestException(Reason.reason("query.string", NOT_PAGINATED));
    } else {
      return new PaginationStateImpl(request, ctx, maximumLimit(), pagination);
    }
  }

  @Override
  public PaginationSyntax syntax(){
    return paginationSyntax;
  }

  private PaginationContext paginationContext(HttpServletRequest request){
    // The context is read from the request attribute named after the PaginationContext class, and
    // is null when unset.
    final PaginationContext ctx = (PaginationContext)request.getAttribute(PAGINATION_CONTEXT_ATTR);
    //Nothing to do when nothing is set
    if(ctx == null){
      return null;
    }
    return ctx;
  }

  // Gives the last row number of a page, inclusive. Example: page 0 with 26 items is 1 + 26 - 1 =
  // 26.
  private long rowCount(long pageOffset, long itemsPerPage){
    final long rowOffset = rowOffset(pageOffset,itemsPerPage);
    final long rowCount  = rowOffset + itemsPerPage - 1; //ROW_COUNT is determined as rowOffset + limit - 1
    return rowCount;
  }

  // Gives the first row number of a page, one-based. Example: page 3 with 10 items is 1 + 30 = 31.
  private long rowOffset(long pageOffset, long itemsPerPage){
      return 1 + (pageOffset * itemsPerPage);
  }

  // Precedence is the context limit, then the resource limit when the context is absent or says
  // -1, then the cap. A request for 50000 against the default cap yields 10000. No lower bound is
  // applied.
  static long limit(PaginationContext ctx, PaginationMetadata pagination, long maximumLimit) {
    long limit = -1;
    if( ctx != null ) {
      limit = ctx.limit();
    }
    if( limit == -1 ) {
      limit = pagination.limit();
    }
    if( limit > maximumLimit ) {
      limit = maximumLimit;
    }
    return limit;
  }

  // An item offset wins over a page offset. A page offset is multiplied by the capped limit, so
  // page 2 with limit 25 gives 50. The result is 0 when there is no context or both offsets are
  // -1.
  static long offset(PaginationContext ctx, PaginationMetadata pagination, long maximumLimit) {
    long offset = 0;
    if( ctx != null ) {
      if( ctx.itemOffset() != -1l ) {
        offset = ctx.itemOffset();
      } else if( ctx.pageOffset() != -1l ) {
        long limit = limit(ctx,pagination,maximumLimit);
        offset = ctx.pageOffset() * limit;
      }
    }
    return offset;
  }

  private final static String encode(String sqlWithImplicitRowNumber) {
    // The Template maps the "rn" placeholder to RN___ before the text is stored in the constants
    // below.
    final Template t = new Template(sqlWithImplicitRowNumber);
    return t.encode("rn", IMPLICIT_ROW_NUMBER_COLUMN);
  }

  private final static String AUTO_PAGINATE_PREFIX = encode(
    "select * from (\n" +
    "select q_.* , row_number() over (order by 1) {rn} from (\n");
  private final static String AUTO_PAGINATE_SUFFIX = encode(
    "\n) q_\n" +
    ") \n" +
    "where {rn} between :row_offset and :row_count"
  );

  private static final ResourceGeneratorParameter FETCH_OFFSET = ImplicitParameter.FETCH_OFFSET.asParameter();
  private static final ResourceGeneratorParameter FETCH_SIZE = ImplicitParameter.FETCH_SIZE.asParameter();

  // The inner query is aliased ords_limit_paginated so that the outer select returns all of its
  // columns unchanged.
  private final static String LIMIT_PAGINATE_PREFIX = encode(
      "select ords_limit_paginated.* from (\n");

  private final static String LIMIT_PAGINATE_SUFFIX = encode(
      "\n) ords_limit_paginated limit :row_offset, :row_count");

  private final static String LIMIT_WITH_OFFSET_PAGINATE_SUFFIX = encode(
      "\n) ords_limit_paginated limit :row_count offset :row_offset");

  // This is the cap used when neither configuration key is set.
  private final static String MAX_ITEMS_PER_PAGE = Integer.toString(10000);
  private final static String MAX_ITEMS_PER_PAGE_PROP = "misc.pagination.maxRows";

  private final static Translatable NOT_PAGINATED = new TranslatableMessage(ResourceGeneratorMessages.class,
      "ResourceNotPaginated", "", new Object[0]);

  private final static ResourceGeneratorParameter PAGE_OFFSET = ImplicitParameter.PAGE_OFFSET.asParameter();
  private final static ResourceGeneratorParameter PAGE_SIZE = ImplicitParameter.PAGE_SIZE.asParameter();
  private final static String PAGINATION_CONTEXT_ATTR = PaginationContext.class.getName();
  private final static ResourceGeneratorParameter ROW_COUNT = ImplicitParameter.ROW_COUNT.asParameter();
  private final static ResourceGeneratorParameter ROW_OFFSET = ImplicitParameter.ROW_OFFSET.asParameter();

  private static long maximumLimit(Configuration conf) {
    // The dedicated pagination key takes priority, and "jdbc.maxRows" is only consulted when it is
    // missing.
    String text = conf.get(MAX_ITEMS_PER_PAGE_PROP);
    if( text == null ) {
      text = conf.get("jdbc.maxRows");
    }
    if( text == null ) {
      // set default
      text = MAX_ITEMS_PER_PAGE;
    }
    return (long)PrimitiveTypes.valueOf(text, Long.class);
  }

  private static PaginationSyntax paginationSyntax(Connection conn) {
    return PaginationSyntax.from(conn);
  }
}
