/*
 * Serves a handler's query as delimited text with a header line. It prepares the query bound to
 * the request, starts pagination from the request and the handler's pagination settings, and runs
 * the query. The delimited formatter from the format registry then writes the rows straight to the
 * response writer. Any failure, whether in preparing, running or writing, is turned into a
 * response error by the AutoRest generator errors.
 */
package oracle.dbtools.rest.resource.generator.csv;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.raptor.format.DelimitedFormatter;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * The rows of the handler's query, a page of them, as comma separated values with a header line.
 */
@Provides
@Named(BuiltInResourceGenerators.CSV)
public class CSVQueryResourceGenerator implements ResourceGenerator {

	/**
	 * The JDBC resources prepare the statement for each request, and the pagination supplies the
	 * page limit.
	 */
	@Inject
	CSVQueryResourceGenerator(JDBCResources jdbc, Pagination pagination) {
		this.jdbc = jdbc;
		this.pagination = pagination;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The statement is opened first, so it closes after the result set.
		try (BindableQuery stmt = jdbc.query(metadata, request)) {
			// Pagination starts before the query runs, and its limit caps the rows printed below.
			PaginationState state = pagination.startPagination(request, metadata.pagination());
			try (ResultSet rs = stmt.executeQuery()) {
				ResultsFormatter formatter = (ResultsFormatter) FormatRegistry.getFormatter(DelimitedFormatter.TYPE);
				response.setContentType(formatter.getMimeType());
				// Lines end in CR LF, the line ending of comma separated values.
				formatter.setLineTerminator("\r\n");
				formatter.setOutWriter(response.getWriter());
				// The limit is a long. One past Integer.MAX_VALUE is passed as -1 rather than
				// narrowed, because narrowing keeps only the low 32 bits and would give a wrong
				// count: 4294967297 would become 1.
				formatter.print(rs, state.limit() > Integer.MAX_VALUE ? -1 : (int) state.limit());
			}
		} catch (Throwable t) {
			// Catches Throwable, so errors as well as SQL and IO exceptions reach the handler,
			// whose result is thrown.
			throw AutoRestGeneratorErrors.getInstance().handle(t);
		}
	}

	private final JDBCResources jdbc;
	private final Pagination pagination;
}
