package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpMethod;

/**
 * The body of a request. The body of a form ({@code application/x-www-form-urlencoded}, not sent
 * with GET or HEAD) is read once when first asked for, so that both its parameters and its bytes
 * can be had; any other body is handed on as the stream it is, read only by who asks for it.
 */
public final class FormBody {

    /**
     * Null until a form body is first read; after that, every call shares the same bytes.
     */
    private byte[] buffered;
    private final boolean isForm;
    private ImmutableMultiMap<String, String> parameters;
    private final BodySource source;

    private FormBody(boolean isForm, BodySource source) {
        this.isForm = isForm;
        this.source = source;
    }

    /**
     * @param request a request
     * @return the body of the request, the same body when the request already carries one
     */
    public static FormBody formBody(HttpServletRequest request) {
        if (request instanceof HasFormBody) {
            return ((HasFormBody) request).formBody();
        }
        // A request that already holds a FormBody hands back that one, so its body is not read
        // twice. The lambda calls getInputStream only when the body is read.
        return new FormBody(isForm(request.getMethod(), request.getContentType()), () -> request.getInputStream());
    }

    /**
     * @param method the method of the request
     * @param contentType the Content-Type of the body, may be null
     * @param body the body
     * @return the body
     */
    public static FormBody formBody(String method, String contentType, ServletInputStream body) {
        return new FormBody(isForm(method, contentType), () -> body);
    }

    /**
     * @return a stream of the body; for a form, a new stream over its bytes each time
     * @throws IOException if the body cannot be read
     */
    public ServletInputStream body() throws IOException {
        if (isForm) {
            // A new stream over the buffered bytes on each call, so a form body can be read any
            // number of times.
            return ServletInStream.servletStream(new ByteArrayInputStream(bytes()));
        }
        // Not buffered, so whoever reads this stream consumes it.
        return source.stream();
    }

    /**
     * @return the parameters of a form body, none for any other body
     */
    public ImmutableMultiMap<String, String> parameters() {
        if (parameters == null) {
            if (isForm) {
                try {
                    parameters = FORM_DATA.parse(true, Text.toString(bytes()));
                } catch (IOException e) {
                    // parameters() declares no checked exception, so a read failure is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
            } else {
                parameters = Immutables.multiMaps().empty();
            }
        }
        return parameters;
    }

    /**
     * Synchronized so that concurrent first reads fill buffered only once.
     */
    private synchronized byte[] bytes() throws IOException {
        if (buffered == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = source.stream()) {
                // A null stream counts as an empty body.
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        bytes.write(buffer, 0, read);
                    }
                }
            }
            buffered = bytes.toByteArray();
        }
        return buffered;
    }

    private static boolean isForm(String method, String contentType) {
        // GET and HEAD are never forms, whatever the Content-Type, and a missing Content-Type is
        // never a form.
        if (contentType == null || HttpMethod.GET.equals(method) || HttpMethod.HEAD.equals(method)) {
            return false;
        }
        try {
            return ContentType.contentType(contentType).matches(ContentTypes.FORM_DATA);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * FormData holds no state, so one instance serves every body.
     */
    private static final FormData FORM_DATA = new FormData();

    /**
     * Where the bytes of the body come from.
     */
    private interface BodySource {
        ServletInputStream stream() throws IOException;
    }
}
