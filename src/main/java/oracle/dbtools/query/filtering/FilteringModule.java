/*
 * Registers the clause builder as a dependency injection module under the name in NAME, so that
 * the injector can supply a ClauseBuilder.
 */
package oracle.dbtools.query.filtering;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.query.filtering.impl.ClauseBuilderProvider;

/**
 * Provides the filtering of query rows by JSON filters.
 */
@Provides
@Named(FilteringModule.NAME)
public class FilteringModule implements DependencyInjectionModule {

	public static final String NAME = "oracle.dbtools.query.filtering";

	@Override
	public TypeReflections types() {
		// The module contributes only this one type to the injector.
		return DependencyInjectionModule.types(ClauseBuilderProvider.class);
	}
}
