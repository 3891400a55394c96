/*
 * Serves batch loads into the database object named by the request's generator metadata. service
 * builds a BatchLoad from the object name, the request's query parameters and column aliases. It
 * then streams the request body into the load, which writes its output to the response as plain
 * text. For duality views, rows are read through the view's data column, and the request content
 * type selects either a JSON read service or an added delimiter parameter.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.batch.BatchLoad;
import oracle.dbtools.common.jdbc.batch.BatchLoading;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCDualityViewGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * Registered for dependency injection under the name object/action;type=batch. The BatchLoading
 * service arrives through the injected constructor.
 */
@Provides
@Named("object/action;type=batch")
public class ObjectBatchLoadGenerator implements ResourceGenerator {


	private final BatchLoading batchLoad;

	@Inject
	ObjectBatchLoadGenerator(BatchLoading batchLoad) {
		this.batchLoad = batchLoad;
	}
	
	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only tabular metadata is accepted; any other metadata fails with
		// IllegalArgumentException.
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata)metadata;
			String objectName = objectMetadata.objectName();
			BatchLoad.Builder batch = batchLoad.batchLoad(objectName);
			ImmutableMap.Builder<String, String> parameters = parameters(request);
			if (objectMetadata instanceof JDBCDualityViewGeneratorMetadata) {
				JDBCDualityViewGeneratorMetadata dvMetadata = (JDBCDualityViewGeneratorMetadata)metadata;
				/* duality view rows are read through the view's data column */
				batch.readServiceBuilder(DualityViewReadService.builder(dvMetadata.dataColumn().name()));
				ContentType contentType = ContentType.contentType(request.getContentType());
				// A body of type application/json or text/json is read as JSON. Any other content
				// type instead adds a delimiter entry to the load parameters.
				if (ContentType.contentType("application/json").matches(new ContentType[]{contentType}) || ContentType.contentType("text/json").matches(new ContentType[]{contentType})) {
					batch.readServiceType(ReadParmsAPI.SERVICE_TYPE.JSON);		
				} else {
					parameters.add("delimiter","");
				}
			}
			batch.parameters(parameters.build());
			// Aliases are generated from the metadata's columns by the shared aliasing generator
			// and handed to the load.
			Map<String, String> columnAliases = columnsAliases(objectMetadata);
			batch.columnAliases(columnAliases);
			response.setContentType("text/plain");
			// The content type is set before load writes to the response output stream.
			batch.build().load(request.getInputStream(), response.getOutputStream());
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	private Map<String, String> columnsAliases(JDBCTabularGeneratorMetadata objectMetadata) {
		return AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.ALIASING2NAME, objectMetadata.columns());
	}

	private ImmutableMap.Builder<String, String> parameters(HttpServletRequest request) {
		// Copies each parameter name with getParameter, which returns only the first value of a
		// repeated name. The builder is returned unbuilt so that service can add entries.
		ImmutableMap.Builder<String, String> parameters = Immutables.maps().builder();
		Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = paramNames.nextElement();
			String value = request.getParameter(name);
			parameters.add(name, value);
		}
		return parameters;
	}
}
