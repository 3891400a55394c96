/*
 * Serves UI resource files from the class loader for GET requests under /_/ui/. The constructor
 * builds the resource lookup once: a container rooted at components/ within the class loader
 * resources, wrapped in an HTTP handler whose base path matches the dispatch prefix. doGet then
 * hands every request straight to that handler.
 */
package oracle.dbtools.ui;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The wildcard template matches nested resource paths, and the second matches the bare /_/ui/
 * root, which the wildcard form is not relied on to cover.
 */
@Dispatches({
	@PathTemplate("/_/ui/:resourcePath*"),
	@PathTemplate("/_/ui/")
})
@Provides
public class UIResources extends HttpServletBase {
	private final HttpResourceHandler httpResources;
	
	@Inject
	UIResources(
		ClassLoaderResources classLoaderResources,
		HttpResources httpResources,
		PathTemplates pathTemplates,
		IOStreams streams
	) {
		final Resources uiResources = ResourcesContainer.builder(classLoaderResources)
			.base("components/")
			.build();
		
		// The base path repeats the _/ui prefix of the dispatch templates, so the two must be
		// changed together.
		this.httpResources = httpResources.serve(uiResources)
			.basePath("_/ui")
			.build();
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		httpResources.service(req, resp);
	}

	// Needed because HttpServlet is Serializable.
	private static final long serialVersionUID = -312995923191665036L;
}
