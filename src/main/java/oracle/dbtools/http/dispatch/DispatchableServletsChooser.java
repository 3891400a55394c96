/*
 * Chooses the servlet that handles a request. The constructor collects the types provided as
 * Servlet, HttpServlet or HttpServletBase and pairs each with its dispatch metadata as an
 * AnnotatedServlet. It indexes their non-overlapping route patterns for path lookup and keeps
 * DispatchableServlet types apart. For each request, choose tries the path index first, then
 * scores all annotated servlets, and finally falls back to instantiating the dispatchable servlet
 * types. The request's InstanceLocator supplies every instance, and annotated servlets are wrapped
 * in a DispatchableServletAdaptor before being returned.
 */
package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableChooser;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeProvider;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

@Provides({ DispatchableServletsChooser.class, Lifecycle.class })
@ApplicationScoped
public class DispatchableServletsChooser implements Lifecycle {

	private final Set<AnnotatedServlet> annotated;
	private final DispatchableChooser<ServletRequest> annotatedChooser;
	private final RoutePatternSet<AnnotatedServlet> byPath;
	private final Set<TypeReflection<? extends DispatchableServlet>> dispatchableServlets;
	private final Log log;
	
	@Inject
	public DispatchableServletsChooser(Log log, TypeLocator types, RoutePatterns routes, MetaDataFactory metadata) {
		this.log = log;
		
		Set<TypeReflection<? extends DispatchableServlet>> dispatchableServlets = new LinkedHashSet<>();
		Set<AnnotatedServlet> annotated = new LinkedHashSet<>();
		// Multiple targets are allowed because several servlets may declare the same pattern;
		// chooseByPath then tries each target in turn.
		RoutePatternSet.Builder<AnnotatedServlet> byPath = routes.patternSet(AnnotatedServlet.class).allowMultipleTargets(true);
		
		Set<TypeReflection<? extends Servlet>> servlets = types.selectType(PROVIDES_SERVLET);
		for (TypeReflection<?> type : servlets) {
			add(type, metadata, annotated, byPath);
		}
		
		Set<TypeReflection<? extends HttpServlet>> httpServlets = types.selectType(PROVIDES_HTTP_SERVLET);
		for (TypeReflection<?> type : httpServlets) {
			add(type, metadata, annotated, byPath);
		}
		
		Set<TypeReflection<? extends HttpServletBase>> httpServletBases = types.selectType(PROVIDES_HTTP_SERVLET_BASE);
		for (TypeReflection<?> type : httpServletBases) {
			add(type, metadata, annotated, byPath);
		}
		for (TypeReflection<?> type : httpServletBases) {
			add(type, metadata, annotated, byPath);
		}
		
		// DispatchableServlet types get no metadata or routes here; they are instantiated per
		// request in chooseServlet.
		for (TypeReflection<? extends DispatchableServlet> type : types.selectType(PROVIDES_DISPATCHABLE_SERVLET)) {
			dispatchableServlets.add(type);
		}
		
		this.dispatchableServlets = dispatchableServlets;
		// The annotated chooser scores every annotated servlet, including those whose overlapping
		// patterns were kept out of the path index.
		this.annotatedChooser = new DispatchableChooser<>(log, annotated);
		this.annotated = annotated;
		this.byPath = byPath.build();
		
	}
	
	public Set<AnnotatedServlet> annotated() {
		return annotated;
	}
	
	// A path match wins outright. Otherwise the best-scoring annotated servlet is used, unless its
	// pattern score reports overlaps, in which case a matching dispatchable servlet is preferred.
	// If the annotated candidate cannot be instantiated, or nothing matched, the dispatchable
	// servlets decide. A null locator gives NO_MATCH without looking at the request.
	public ChosenDispatcher<ServletRequest> choose(InstanceLocator locator, ServletRequest request) {
		if (locator != null) {
			DispatchableServletDependencies deps = locator.select(DispatchableServletDependencies.class).get();
			
			ChosenDispatcher<ServletRequest> chosenByPath = chooseByPath(locator, request);
			
			if (chosenByPath.score().isMatch()) {
				return chosenByPath;
			}
			ChosenDispatcher<ServletRequest> chosen = annotatedChooser.choose(request);
			
			if (chosen.score().isMatch()) {
				
				// When the winning pattern is marked as overlapping, the dispatchable servlets are
				// tried before committing to the annotated candidate, and their result is used
				// only if it matches.
				if (hasOverlaps(chosen)) {
					
					ChosenDispatcher<ServletRequest> maybeBetterCandidate = chooseServlet(locator, request);
					if (maybeBetterCandidate.score().isMatch()) {
						return maybeBetterCandidate;
					}
				}
				
				AnnotatedServlet candidate = (AnnotatedServlet) chosen.dispatcher();

				DispatchableServlet instance = newInstance(deps, candidate, locator);
				// A null instance means the locator could not provide the type, so control falls
				// through to the dispatchable servlets.
				if (instance != null) {
					return new ChosenDispatcher<ServletRequest>(chosen.score(), instance);
				}
			}
			return chooseServlet(locator, request);
		}
		return NO_MATCH;
	}

	// The locator is read from the request attribute INSTANCE_LOCATOR_ATTRIBUTE; when that
	// attribute is absent the locator is null and the result is NO_MATCH.
	public ChosenDispatcher<ServletRequest> choose(ServletRequest request) {
		InstanceLocator locator = locator(request);
		return choose(locator, request);
	}
	
	// Requires an HttpServletRequest and a non-null locator. The index may return several targets
	// for a path; they are tried in the order returned. The first whose metadata accepts the
	// request and which the locator can instantiate wins, carrying its own score. No targets, or
	// none usable, gives NO_MATCH.
	public ChosenDispatcher<ServletRequest> chooseByPath(InstanceLocator locator, ServletRequest request) {
		HttpServletRequest req = (HttpServletRequest) request;
		DispatchableServletDependencies deps = locator.select(DispatchableServletDependencies.class).get();
		MatchedTarget<AnnotatedServlet> candidates = byPath.choose(req);
		
		if (candidates != null) {
			for (AnnotatedServlet candidate : candidates.targets()) {
				DispatchScore weighting = candidate.canDispatch(request);
				if (weighting.isMatch()) {
					DispatchableServlet instance = newInstance(deps, candidate, locator);
					
					if (instance != null) {
						return new ChosenDispatcher<>(weighting, instance);
					}
				}
			}
		}
		return NO_MATCH;
	}
	
	@Override
	public void shutdown() {
	}
	
	@Override
	public void startup() {
	}

	private DispatchableServlet adapt(
			DispatchableServletDependencies deps, 
			DispatchMetaData metadata, 
			Servlet servlet) {
		return new DispatchableServletAdaptor(metadata, servlet, deps);
	}

	// Wraps the type with its metadata and, only when no equal AnnotatedServlet was added before,
	// indexes each of its patterns that is not marked as overlapping. Equality is by type alone,
	// so a type selected under more than one qualifier is registered once.
	private void add(
			TypeReflection<?> type, 
			MetaDataFactory metadata, 
			Set<AnnotatedServlet> annotated,
			RoutePatternSet.Builder<AnnotatedServlet> byPath) {

		DispatchMetaData servletMetadata = metadata.forType(type.type());
		AnnotatedServlet servlet = new AnnotatedServlet(type, servletMetadata);

		if (annotated.add(servlet)) {
			for (Map.Entry<RoutePattern, PathTemplateMetaData> entry : servletMetadata.routes().entries()) {
				RoutePattern pattern = entry.getKey();
				PathTemplateMetaData pathMetadata = entry.getValue();
				
				// Overlapping patterns stay out of the path index, so such servlets are reached
				// only through the annotated chooser, where hasOverlaps can defer to the
				// dispatchable servlets.
				if (!pathMetadata.hasOverlaps()) {
					byPath.add(pattern, servlet);
				}
			}
		}
	}

	private Iterable<? extends DispatchableServlet> available(
			Set<TypeReflection<? extends DispatchableServlet>> servlets, 
			InstanceLocator locator) {
		return new AvailableServletsIterable(log, locator, servlets);
	}

	// A new chooser is built on each call, over an iterable that resolves the dispatchable types
	// through this request's locator.
	private ChosenDispatcher<ServletRequest> chooseServlet(InstanceLocator locator, ServletRequest request) {
		Iterable<? extends DispatchableServlet> available = available(dispatchableServlets, locator);
		ChosenDispatcher<ServletRequest> chosen = new DispatchableChooser<>(log, available).choose(request);

		return chosen;
	}

	// Only a PatternDispatchScore carries overlap information; any other score counts as no
	// overlap.
	private boolean hasOverlaps(ChosenDispatcher<ServletRequest> chosen) {
		if (chosen.score() instanceof PatternDispatchScore) {
			PatternDispatchScore score = (PatternDispatchScore) chosen.score();
			return score.hasOverlaps();
		}
		return false;
	}

	private InstanceLocator locator(ServletRequest request) {
		InstanceLocator locator = (InstanceLocator) request.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
		return locator;
	}

	private DispatchableServlet newInstance(
			DispatchableServletDependencies deps, 
			AnnotatedServlet candidate,
			InstanceLocator locator) {
		
		// The servlet is obtained from the locator by its exact type, then wrapped in a
		// DispatchableServletAdaptor with the candidate's metadata and the request's dependencies.
		Servlet servlet = candidate.newInstance(locator);
		if (servlet != null) {
			DispatchableServlet adapted = adapt(deps, candidate.metadata, servlet);
			return adapted;
		}
		return null;
	}

	// Shared result for every failed choice: a CANNOT_DISPATCH score and no dispatcher.
	private static final ChosenDispatcher<ServletRequest> NO_MATCH = new ChosenDispatcher<>(DispatchScore.CANNOT_DISPATCH, null);

	private static final TypeQualifier<DispatchableServlet> PROVIDES_DISPATCHABLE_SERVLET = TypeQualifier.provides(DispatchableServlet.class);
	private static final TypeQualifier<HttpServlet> PROVIDES_HTTP_SERVLET = TypeQualifier.provides(HttpServlet.class);
	private static final TypeQualifier<HttpServletBase> PROVIDES_HTTP_SERVLET_BASE = TypeQualifier.provides(HttpServletBase.class);
	private static final TypeQualifier<Servlet> PROVIDES_SERVLET = TypeQualifier.provides(Servlet.class);
	
	// Pairs a provided servlet type with the dispatch metadata derived from it. Scoring is
	// delegated to the metadata, and instances are created on demand from a locator.
	public static class AnnotatedServlet implements Dispatchable<ServletRequest> {

		private final transient int hashCode;
		private final transient DispatchMetaData metadata;
		private final TypeReflection<?> type;

		AnnotatedServlet(TypeReflection<?> type, DispatchMetaData metadata) {
			this.type = type;
			this.metadata = metadata;
			// The hash is computed once from the type alone, matching equals, which also ignores
			// the metadata.
			this.hashCode = Objects.hash(type);
		}
		
		@Override
		public DispatchScore canDispatch(ServletRequest request) {
			return metadata.canDispatch(request);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof AnnotatedServlet)) {
				return false;
			}
			AnnotatedServlet other = (AnnotatedServlet) obj;
			return Objects.equals(type, other.type);
		}
		
		@Override
		public int hashCode() {
			return hashCode;
		}

		public DispatchMetaData metadata() {
			return metadata;
		}

		/**
		 * Looks up a provider for exactly this type. When the locator cannot supply it, null is
		 * returned instead of throwing, and callers treat that as not usable.
		 */
		public Servlet newInstance(InstanceLocator locator) {
			TypeQualifier<?> exact = TypeQualifier.type(type.type());
			InstanceProvider<?> provider = locator.select(exact);

			if (provider.isAvailable()) {
				return (Servlet) provider.get();
			}
			return null;
		}
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("AnnotatedServlet [type=");
			builder.append(type);
			builder.append(", metadata=");
			builder.append(metadata);
			builder.append("]");
			return builder.toString();
		}
	}

	// Each call to iterator starts a fresh pass that resolves the types again with the same
	// locator.
	private static class AvailableServletsIterable implements Iterable<DispatchableServlet> {

		private final Iterable<TypeReflection<? extends DispatchableServlet>> items;
		private final InstanceLocator locator;
		private final Log log;

		AvailableServletsIterable(
				Log log,
				InstanceLocator locator, 
				Iterable<TypeReflection<? extends DispatchableServlet>> items) {
			this.log = log;
			this.locator = locator;
			this.items = items;
		}

		@Override
		public Iterator<DispatchableServlet> iterator() {
			return new AvailableServletsIterator(log, locator, items.iterator());
		}
	}

	private static class AvailableServletsIterator extends M2NIterator<TypeReflection<? extends DispatchableServlet>, DispatchableServlet> {

		private final InstanceLocator locator;
		private final Log log;

		AvailableServletsIterator(
				Log log,
				InstanceLocator locator, 
				Iterator<TypeReflection<? extends DispatchableServlet>> src) {
			super(src);
			this.log = log;
			this.locator = locator;
		}

		@Override
		protected void process(TypeReflection<? extends DispatchableServlet> item) {
			try {
				TypeProvider<? extends DispatchableServlet> provider = item.using(locator);

				DispatchableServlet instance = provider.get();

				add(instance);

			} catch (TypeDependencyNotAvailableException e) {
				log.finest(e);
			}
		}
	}

}
