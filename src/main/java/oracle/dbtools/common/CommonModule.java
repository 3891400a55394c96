/*
 * Declares a dependency injection module, marked with @Provides and named by NAME, whose types()
 * method returns the classes it contributes. That set is assembled from common providers and
 * services for environment, JSON, locale, logging, reflection, secrets, templating, timing,
 * connection pools, URIs, I/O streams and XML, along with the Jackson Version class and the object
 * graphs provider. After DependencyInjectionModule.types builds the initial reflections, modify()
 * reopens them so that everything returned by ImmutablesProvider.providers() is appended before
 * build() produces the result.
 */
package oracle.dbtools.common;

import com.fasterxml.jackson.core.Version;

import jakarta.inject.Named;

import oracle.dbtools.common.environment.OracleBaseImpl;
import oracle.dbtools.common.environment.SystemEnvironmentVariables;
import oracle.dbtools.common.immutables.impl.ImmutablesProvider;
import oracle.dbtools.common.json.FilterProvider;
import oracle.dbtools.common.json.ObjectMapper;
import oracle.dbtools.common.locale.LocalePreferencesProvider;
import oracle.dbtools.common.logging.JDKLogSink;
import oracle.dbtools.common.logging.JDKLoggerPipe;
import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.tash.TashBeanGenerator;
import oracle.dbtools.common.tash.TashTemplatesProvider;
import oracle.dbtools.common.timing.ExecutionTimersProvider;
import oracle.dbtools.common.timing.LifetimesProvider;
import oracle.dbtools.common.timing.LogTimerReport;
import oracle.dbtools.common.timing.SystemTimingClock;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.xml.JAXBContextsProvider;
import oracle.dbtools.common.xml.JAXP;
import oracle.dbtools.common.xml.XMLParserV2;
import oracle.dbtools.common.xml.XMLSerializersProvider;
import oracle.dbtools.objects.impl.ObjectGraphsProvider;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides @Named(CommonModule.NAME)
public class CommonModule implements DependencyInjectionModule
{
	public static final String NAME	= "oracle.dbtools.common";
		
	@Override
	public TypeReflections types()
	{
		// Only classes listed in this call, plus those from ImmutablesProvider.providers(), are
		// part of the returned reflections, so a new common type has to be added here to be
		// contributed by this module.
		return DependencyInjectionModule.types(
			// oracle.dbtools.common.environment
			OracleBaseImpl.class,
			// oracle.dbtools.common.json
			FilterProvider.class,
			ObjectMapper.class,
			// oracle.dbtools.common.locale
			LocalePreferencesProvider.class,
			// oracle.dbtools.common.logging
			JDKLoggerPipe.class,
			JDKLogSink.class,
			// oracle.dbtools.common.reflect
			ClassLoaderResourcesProvider.class,
			// oracle.dbtools.common.secrets
			Secrets.class,
			// oracle.dbtools.common.tash
			TashBeanGenerator.class,
			TashTemplatesProvider.class,
			// oracle.dbtools.common.timing
			ExecutionTimersProvider.class,
			LifetimesProvider.class,
			LogTimerReport.class,
			SystemTimingClock.class,
			// oracle.dbtools.common.ucp
			Connections.class,
			// oracle.dbtools.common.uri
			ContextPaths.class,
			// oracle.dbtools.common.util
			IOStreamsProvider.class,
			// com.fasterxml.jackson.core
			Version.class,
			// oracle.dbtools.common.xml
			JAXBContextsProvider.class,
			JAXP.class,
			XMLParserV2.class,
			XMLSerializersProvider.class,
			// oracle.dbtools.objects
			ObjectGraphsProvider.class,
			// oracle.dbtools.common.environment
			OracleBaseImpl.class,
			SystemEnvironmentVariables.class,
			// oracle.dbtools.common.json
			FilterProvider.class,
			ObjectMapper.class,
			// oracle.dbtools.common.ucp
			UniversalConnectionPools.class
		).modify().add( ImmutablesProvider.providers() ).build();
	}
}
