package oracle.dbtools.http.etags;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.QuotedStringValue;
import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.NotModifiedException;
import oracle.dbtools.http.errors.PreConditionFailedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.ords.embed.http.HeaderName;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.HasGetMethod;

/**
 * Computes entity tags by replaying the request as a body-less GET into a synthetic response, then
 * hashing its status, headers and body. A servlet-supplied ETag header overrides the hash.
 */
@Provides
public class EntityTagsProvider implements EntityTags {

	private final IOStreams streams;
	private final HttpRequests requests;
	private final HttpResponses responses;

	@Inject
	EntityTagsProvider(final HttpRequests requests, final HttpResponses responses, final IOStreams streams) {
		this.requests = requests;
		this.responses = responses;
		this.streams = streams;
	}

	@Override
	public EntityTag entityTag(String text) {
		return builder().append(text).build();
	}

	@Override
	public EntityTag.Builder builder() {
		return new EntityTagBuilder();
	}

	@Override
	public EntityTag entityTag(HttpServletRequest request, String headerName) {
		String value = request.getHeader(headerName);
		// A bare "*" in If-None-Match or If-Match gives null instead of a tag, so "any" is never
		// compared as a concrete tag value.
		if (value != null
				&& !("*".equals(value) && ("If-None-Match".equals(headerName) || "If-Match".equals(headerName)))) {
			return parse(value);
		}
		return null;
	}

	/**
	 * Returns false when this method has already written the whole response, which happens for
	 * reads. Returns true when the caller should go on and handle the request itself. A failed
	 * precondition is thrown as an exception and is not returned.
	 */
	@Override
	public boolean etag(HttpServletRequest request, HttpServletResponse response, HasGetMethod servlet,
			EntityTags.EntityTagType etagType) throws ServletException, IOException {
		boolean hasPrecondition = hasPrecondition(request, etagType);
		boolean isRead = requests.isRead(request);
		if (hasPrecondition || isRead) {
			// make a copy of the original request in a GET request
			// without a body
			final HttpServletRequest etagRequest = requests.modify(request).method(HttpMethod.GET.method())
					.removeBody().build();

			SyntheticHttpResponse etagResponse = responses.response(etagRequest);
			try {
				servlet.doGet(etagRequest, etagResponse);
			} finally {
				// Flushed in finally, so the synthetic response is flushed even when doGet throws,
				// before the exception propagates.
				etagResponse.flushBuffer();
			}

			// Create digest for the full response, for error responses
			Digests.Builder fullDigest = Digests.builder();
			// create separate digest of the response, using Duality View _metadata etags when available;
			// this is separate from fullDigest, which starts with same digest values, but may end up
			// differing
			Digests.Builder dvDigest = Digests.builder();
			// Status is digested first into both builders, so responses that differ only in status
			// get different tags.
			int status = etagResponse.getStatus();
			fullDigest.digest(Integer.toString(status));
			dvDigest.digest(Integer.toString(status));
			ImmutableCollection<Map.Entry<HeaderName, String>> headers = etagResponse.getHeaders().entries();
			EntityTag responseTag = null;
			// PERF: FIXME: collect headers into list => fast remove-if by index
			for (Map.Entry<? extends CharSequence, String> header : headers) {
				CharSequence name = header.getKey();
				String value = header.getValue();
				// The first ETag header that parses wins and stops the loop, so later headers are
				// not digested. An ETag that fails to parse is digested like any other header.
				if ("ETag".equals(name.toString())) {
					try {
						responseTag = parse(value);
						// terminate loop
						break;
					} catch (Exception e) {
						// proceed with the default processing if fails to parse provided etag
					}
				}
				fullDigest.digest(name);
				fullDigest.digest(value);
				dvDigest.digest(name);
				dvDigest.digest(value);
			}

			// The body is buffered in full because it is needed twice: once for the digest and
			// once to replay it to the client on reads.
			try (final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final InputStream digestInputStream = fullDigest.stream(etagResponse.getBodyStream())) {
				// read the response and digest behind the scened, register
				// stream to disgest, use after that
				StreamCopy.drain(digestInputStream, bytes);
				// check if a response body is a Duality View response with _metadata etags
				String bodyETagList = responseTag == null ? getDualityViewEtags(bytes) : null;
				// when Duality View response is detected, discard etag digest over full response and use the _metadata etags instead
				Digests.Builder digest = bodyETagList != null ? dvDigest.digest(bodyETagList) : fullDigest;
				// The generated tag is the Base64 of the chosen digest, marked as non-digest text.
				EntityTag tag = responseTag == null
						? builder().digest(false).append(Base64.byteArrayToBase64(digest.build())).build()
						: responseTag;

				// PERF: FIXME: No buffering, digest streaming
				if (hasPrecondition) {
					// Precondtion check
					// PERF: FIXME: be much smarter in checking during the flow, see match function
					// defined in ConditionalExpressions.
					validatePrecondition(request, tag);
				}

				// FIXME: PERF: Works for single etags and multiple string entries (i.e. collections normalized to strings) like "a,b",
				// but not for multiple different etag header fields like "a", "b" - those require closer inspection!
				if (isRead) {
					// PERF: FIXME
					// get back from the temporary stream
					for (Map.Entry<? extends CharSequence, String> header : headers) {
						String name = header.getKey().toString();
						String value = header.getValue();
						// The original ETag is dropped here because the computed tag replaces it
						// below.
						if (!"ETag".equals(name)) {
							response.addHeader(name, value);
						}
					}
					response.setHeader("ETag", tag.toString());
					response.setStatus(status);
					// PERF: FIXME - streaming possible???
					OutputStream out = response.getOutputStream();
					InputStream in = new ByteArrayInputStream(bytes.toByteArray());
					long bytesWritten = streams.copy(in, out);
					// Flushing happens only when body bytes were copied.
					if (bytesWritten > 0) {
						response.flushBuffer();
					}
					return false;
				}
			}
		}
		// Reached for writes with no precondition, or with a precondition that passed.
		return true;
	}

	@Override
	public boolean etag(HttpServletRequest request, HttpServletResponse response, HasGetMethod servlet)
			throws ServletException, IOException {
		return etag(request, response, servlet, EntityTags.EntityTagType.HASH);
	}

	@Override
	public boolean hasPrecondition(HttpServletRequest request, EntityTags.EntityTagType etagType) {
		// NOTE: PERF: FIXME: that's not the most accurate/correct check, see
		// spec!!!
		if (requests.isRead(request)) {
			String condition = request.getHeader(HttpHeader.IF_NONE_MATCH.text());
			// "*" never counts as a precondition, neither here nor in the write branch.
			return condition != null && !condition.equals("*");
		} else {
			String condition = request.getHeader(HttpHeader.IF_MATCH.text());
			// For writes, If-Match applies only to HASH tags, or to HASH_NATIVE on POST. Every
			// other type reports no precondition.
			if (etagType == EntityTagType.HASH
					|| (etagType == EntityTagType.HASH_NATIVE && "POST".equals(request.getMethod()))) {
				return condition != null && !condition.equals("*");
			}
			return false;
		}
	}

	@Override
	public boolean hasPrecondition(HttpServletRequest request) {
		return hasPrecondition(request, EntityTagType.HASH);
	}

	@Override
	public EntityTag parse(CharSequence text) {
		// null and "*" give null. An EntityTag passed in is returned unchanged.
		if (text == null || "*".equals(text)) {
			return null;
		}
		if (text instanceof EntityTag) {
			return (EntityTag)text;
		}
		String value = text.toString();
		int pos = 0;
		EntityTag.Builder tag = builder().digest(false);
		// A "W/" prefix makes the tag weak and the rest is decoded as a quoted string. For
		// example, W/"abc" gives a weak tag with content abc.
		if (value.startsWith("W/")) {
			tag.strength(EntityTag.Strength.WEAK);
			pos += 2;
		}
		String decoded = QuotedStringValue.decode(text.subSequence(pos, text.length())).content().toString();
		tag.append(decoded);
		return tag.build();
	}

	@Override
	public void validatePrecondition(HttpServletRequest request, CharSequence currentEntityTag) {
		// NOTE: PERF: FIXME: that's not the most accurate/correct check, see
		// spec!!!
		EntityTag current = parse(currentEntityTag);
		// PERF: FIXME
		if (requests.isRead(request)) {
			// Precondition check
			EntityTag condition = entityTag(request, "If-None-Match");
			// On reads, a matching If-None-Match ends the request as not modified, carrying the
			// current tag.
			if (condition != null && condition.equals(current)) {
				throw notModified(current);
			}
		} else {
			// PERF: FIXME: flush!!!
			// compare etag vs request for the etag
			EntityTag condition = entityTag(request, "If-Match");
			// On writes, a non-matching If-Match fails the precondition. An absent or "*" If-Match
			// never fails.
			if (condition != null && !condition.equals(current)) {
				throw preconditionFailed();
			}
		}
	}

	private ServletResponseException notModified(EntityTag entityTag) {
		return new NotModifiedException(entityTag);
	}

	/**
	 * Captures the etag string only when "etag" is the first member of a "_metadata" object.
	 * Values containing a double quote are not matched.
	 */
	private static Pattern ETAG_VALUE_REGEX = Pattern.compile("\"_metadata\"\\s*:\\s*[{]\\s*\"etag\"\\s*:\\s*\"([^\"]*)\"");

	/**
	 * Joins every captured etag in body order with commas, for example A and B give "A,B". Returns
	 * null when there is no match, so the full-response digest is kept.
	 */
	private String getDualityViewEtags(ByteArrayOutputStream bodyBytes) {
		// DB Transform attaches metadata to the response body with entity tags under _metadata
		String bodyText = bodyBytes.toString(StandardCharsets.UTF_8);
		// parse for "_metadata": {"etag": "<base-64-etag-value>"}
		StringBuilder sb = new StringBuilder();
		Matcher matcher = ETAG_VALUE_REGEX.matcher(bodyText);
		while (matcher.find()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(matcher.group(1));
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		return null;
	}

	private ServletResponseException preconditionFailed() {
		return new PreConditionFailedException();
	}
}
