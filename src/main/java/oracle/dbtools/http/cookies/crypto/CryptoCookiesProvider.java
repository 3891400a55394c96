/*
 * Seals a multi-valued map into a `CryptoMessage`, stores its text as a cookie value, and later
 * decodes such text back into the map. Both `get` methods go through `values`, so cookies from a
 * request and cookies being set are read the same way. Absent, empty or undecodable text reads as
 * null.
 */
package oracle.dbtools.http.cookies.crypto;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessageException;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The program's {@link CryptoCookies}, sealed with its {@link CryptoMessages}. The cookies belong
 * to the root path.
 */
@Provides(CryptoCookies.class)
public class CryptoCookiesProvider implements CryptoCookies {

	@Inject
	CryptoCookiesProvider(CryptoMessages crypto, HttpCookies cookies) {
		this.crypto = crypto;
		this.cookies = cookies;
	}

	@Override
	public void add(HttpServletResponse response, String name, MultiAssociativeArray<String, String> values) {
		CryptoMessage message = crypto.builder().add(values).build();
		// Without `forRequest`, the cookie keeps the builder's root path "/" and is not marked
		// `Secure`.
		cookies.cookie(name).value(message.toString()).build().add(response);
	}

	@Override
	public void clear(HttpServletRequest request, HttpServletResponse response, String name) {
		// The path stays "/" to match the cookie set by `add`. `Secure` follows the request.
		cookies.cookie(name).secure(request.isSecure()).maxAge(0).build().add(response);
	}

	@Override
	public MultiAssociativeArray<String, String> get(HttpServletRequest request, String name) {
		return values(cookies.value(request, name));
	}

	@Override
	public MultiAssociativeArray<String, String> get(HttpResponseCookie cookie) {
		return values(cookie.value());
	}

	private MultiAssociativeArray<String, String> values(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			CryptoMessage message = crypto.decode(text);
			return message == null ? null : message.payload();
		} catch (CryptoMessageException | IllegalArgumentException e) {
			return null;
		}
	}

	private final HttpCookies cookies;
	private final CryptoMessages crypto;
}
