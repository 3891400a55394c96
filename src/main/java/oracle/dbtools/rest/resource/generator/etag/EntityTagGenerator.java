package oracle.dbtools.rest.resource.generator.etag;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.etags.EntityTagBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * Runs the entity tag query of a handler and sets the {@code ETag} header of the response to the
 * digest of every value of every row it gives; no row sets no header.
 */
@Provides
@Named(BuiltInResourceGenerators.ETAG)
public class EntityTagGenerator implements ResourceGenerator {

	@Inject
	EntityTagGenerator(JDBCResources jdbc) {
		this.jdbc = jdbc;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try (BindableQuery stmt = jdbc.query(metadata, request); ResultSet rs = stmt.executeQuery()) {
			EntityTagBuilder etag = new EntityTagBuilder();
			etag.digest(true);
			ResultSetMetaData columns = rs.getMetaData();
			boolean rows = false;
			while (rs.next()) {
				rows = true;
				for (int column = 1; column <= columns.getColumnCount(); column++) {
					String value = rs.getString(column);
					etag.append(value == null ? "" : value).append("\u0000");
				}
			}
			if (rows) {
				response.setHeader(HttpHeader.ETAG.text(), etag.build().toString());
			}
		} catch (Throwable t) {
			throw AutoRestGeneratorErrors.getInstance().handle(t);
		}
	}

	private final JDBCResources jdbc;
}
