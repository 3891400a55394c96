package oracle.dbtools.rest.resource.pagination;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.RestServicesMessages;

/**
 * Settings of the pagination of resources.
 */
@Provides
public abstract class PaginationSettings {

	/**
	 * The largest number of items of a page; {@code jdbc.maxRows} when not set.
	 */
	public static final String MAX_ROWS = "misc.pagination.maxRows";

	/**
	 * Bound under MAX_ROWS and typed as int, while PaginationProvider reads the same key as text
	 * and parses it as a long.
	 */
	@Named(MAX_ROWS)
	private static final ConfigurationSetting _MAX_ROWS = ConfigurationSetting.setting().type(int.class)
			.description(RestServicesMessages.from(RestServicesMessages.DESCRIP_MAX_ITEMS_PER_PAGE)).build();
}
