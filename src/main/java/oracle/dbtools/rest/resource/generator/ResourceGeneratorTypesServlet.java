/*
 * Answers GET requests with a JSON object whose items array holds one entry for each source type
 * that ResourceGenerators lists. Each entry carries its type. When the generator's class has a
 * ResourceGeneratorDescription, the entry also carries its label and description in the request's
 * locales, and its example unless that is empty. The JSON is streamed straight to the response
 * writer.
 */
package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Lists the source types of resource handlers, each with its label, description and example.
 */
@Provides
@Dispatches(@PathTemplate("/_/resource-generators/"))
public class ResourceGeneratorTypesServlet extends HttpServlet {

	@Inject
	ResourceGeneratorTypesServlet(ResourceGenerators generators, JSONStreams json) {
		this.generators = generators;
		this.json = json;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The content type is set before getWriter because a writer's character encoding is fixed
		// once the writer is obtained.
		response.setContentType(ContentTypes.JSON.mediaType());
		JSONWriter writer = json.jsonWriter(response.getWriter());
		writer.startObject();
		writer.propertyName("items");
		writer.startArray();
		for (String type : generators.types()) {
			writer.startObject();
			writer.property("type", type);
			ResourceGenerator generator = generators.generator(type);
			// The annotation is read from the generator's concrete class; a generator without it
			// is listed with its type alone.
			ResourceGeneratorDescription description = generator.getClass()
					.getAnnotation(ResourceGeneratorDescription.class);
			if (description != null) {
				writer.property("label", text(description.label(), request));
				writer.property("description", text(description.description(), request));
				// An empty example is the annotation's default and means that none was given, so
				// the property is left out.
				if (!description.example().isEmpty()) {
					writer.property("example", description.example());
				}
			}
			writer.endObject();
		}
		writer.endArray();
		writer.endObject();
		// Flushing pushes any JSON still buffered in the writer out to the response.
		writer.flush();
	}

	private static String text(TranslatableText text, HttpServletRequest request) {
		// The message is found by the annotation's type and id, with empty default text and no
		// arguments. It is rendered for the locales the request accepts, taken in the order of
		// preference that getLocales gives.
		return new oracle.dbtools.common.TranslatableMessage(text.type(), text.id(), "", new Object[0])
				.toString(java.util.Collections.list(request.getLocales()));
	}

	private final ResourceGenerators generators;
	private final JSONStreams json;

	private static final long serialVersionUID = 7166303357546201254L;
}
