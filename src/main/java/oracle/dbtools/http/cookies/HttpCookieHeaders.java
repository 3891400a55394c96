package oracle.dbtools.http.cookies;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Filters the cookies of {@code Cookie} headers before they are passed on to the database: when
 * {@value #NAME_FILTER_LIST} names cookies, only those are passed on; cookies whose value is one of
 * {@value #VALUE_FILTER_LIST} are not. The cookies filtered out can be had on their own.
 */
@Provides
public class HttpCookieHeaders {

	@Inject
	public HttpCookieHeaders(Configuration conf) {
		// The settings are read once. Later configuration changes are not seen by this instance.
		this.names = list(conf.get(NAME_FILTER_LIST));
		this.values = list(conf.get(VALUE_FILTER_LIST));
	}

	/**
	 * @param header the value of a {@code Cookie} header
	 * @return the header without the cookies filtered out
	 */
	public String filter(String header) {
		return cookies(header, true);
	}

	/**
	 * @param headers the values of the {@code Cookie} headers of a request
	 * @return the cookies that are passed on, as one header value
	 */
	public String filterCombine(Enumeration<String> headers) {
		return combine(headers, true);
	}

	/**
	 * @param headers the values of the {@code Cookie} headers of a request
	 * @return the cookies filtered out, as one header value; empty if there are none
	 */
	public String getFilteredCookies(Enumeration<String> headers) {
		return combine(headers, false);
	}

	private String combine(Enumeration<String> headers, boolean passed) {
		StringBuilder combined = new StringBuilder();
		if (headers != null) {
			// Collections.list drains the enumeration, so the same one cannot be passed twice.
			for (String header : Collections.list(headers)) {
				append(combined, cookies(header, passed));
			}
		}
		return combined.toString();
	}

	private String cookies(String header, boolean passed) {
		StringBuilder cookies = new StringBuilder();
		if (header != null) {
			for (String cookie : header.split(";")) {
				String trimmed = cookie.trim();
				// A cookie is either passed on or filtered out, never both. For names "a" and
				// values "x", the header "a=1; b=2; a=x" passes "a=1" and filters out "b=2; a=x".
				if (!trimmed.isEmpty() && passed(trimmed) == passed) {
					append(cookies, trimmed);
				}
			}
		}
		return cookies.toString();
	}

	private boolean passed(String cookie) {
		int equals = cookie.indexOf('=');
		// A cookie without '=' is all name, with the value "".
		String name = equals == -1 ? cookie : cookie.substring(0, equals).trim();
		String value = equals == -1 ? "" : cookie.substring(equals + 1).trim();
		// An empty name list lets every name through to the value check.
		if (!names.isEmpty() && !names.contains(name)) {
			return false;
		}
		// The value check applies even to cookies whose name is listed.
		return !values.contains(value);
	}

	private static void append(StringBuilder cookies, String cookie) {
		// Empty pieces are skipped, so no stray "; " separators appear.
		if (!cookie.isEmpty()) {
			if (cookies.length() > 0) {
				cookies.append("; ");
			}
			cookies.append(cookie);
		}
	}

	/**
	 * Keeps the setting's order and drops duplicates.
	 */
	private static Set<String> list(String text) {
		Set<String> list = new LinkedHashSet<>();
		if (!NullOrEmpty.nullOrEmpty(text)) {
			for (String item : Text.commaDelimited(text)) {
				if (!item.trim().isEmpty()) {
					list.add(item.trim());
				}
			}
		}
		return list;
	}

	private final Set<String> names;
	private final Set<String> values;

	public static final String NAME_FILTER_LIST = "security.cookieNameFilterList";
	public static final String VALUE_FILTER_LIST = "security.cookieValueFilterList";

	@Named(NAME_FILTER_LIST)
	private static final ConfigurationSetting _NAME_FILTER_LIST = ConfigurationSetting.setting().type(String.class)
			.description(HttpMessages.from(HttpMessages.COOKIE_NAME_FILTER_LIST_DESCRIPTION)).build();
	@Named(VALUE_FILTER_LIST)
	private static final ConfigurationSetting _VALUE_FILTER_LIST = ConfigurationSetting.setting().type(String.class)
			.description(HttpMessages.from(HttpMessages.COOKIE_VALUE_FILTER_LIST_DESCRIPTION)).build();
}
