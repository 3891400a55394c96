package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of the HTML form posted in a request (its parameters, which the servlet container
 * reads from an {@code application/x-www-form-urlencoded} body), iterated by name.
 */
public class FormFields implements Iterable<String> {
    public FormFields(final HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @return the (first) value of the field, or {@code null} when there is no such field
     */
    public String get(final String name) {
        return request.getParameter(name);
    }

    /**
     * @return the (first) value of the field
     * @throws MissingFormFieldException when the field is missing or empty
     */
    public String getRequiredField(final String name) {
        final String value = get(name);
        // An empty value counts as missing, so a field sent with no text fails just like an absent
        // one.
        if (NullOrEmpty.nullOrEmpty(value)) {
            throw new MissingFormFieldException(name);
        }
        return value;
    }

    @Override
    public Iterator<String> iterator() {
        // Names are copied into a list, so the iterator is a snapshot and its remove never touches
        // the request.
        final List<String> names = new ArrayList<>();
        final Enumeration<String> parameters = request.getParameterNames();
        // A null enumeration is treated as a form with no fields.
        if (parameters != null) {
            names.addAll(Collections.list(parameters));
        }
        return names.iterator();
    }

    private final HttpServletRequest request;
}
