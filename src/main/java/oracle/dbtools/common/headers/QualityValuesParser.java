package oracle.dbtools.common.headers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Parses the values of HTTP headers that list alternatives weighted by quality, such as
 * {@code Accept-Language: fr-CH, fr;q=0.9, en;q=0.8, *;q=0.5}.
 *
 * @param <T> the type of the values
 */
public class QualityValuesParser<T> {
    public QualityValuesParser(final QualityValue.Factory<T> factory) {
        this.factory = factory;
    }

    /**
     * Parses the header values, each a comma separated list of alternatives.
     *
     * @return the alternatives, most preferred first (alternatives of the same quality keep their
     *         order); the alternatives with quality 0, and those the factory cannot create (it
     *         returns {@code null} or throws {@link IllegalArgumentException}) are left out.
     */
    public Iterable<T> ordered(final Iterable<String> headerValues) {
        final List<QualityValue<T>> values = new ArrayList<>();
        if (headerValues != null) {
            for (final String header : headerValues) {
                if (header != null) {
                    // A null header value is skipped; each piece between commas is parsed as one
                    // alternative.
                    for (final String alternative : header.split(",")) {
                        final QualityValue<T> value = parse(alternative);
                        // Quality 0 means not acceptable, so it is left out, as are negative
                        // qualities and NaN, since NaN > 0 is false.
                        if (value != null && value.quality() > 0) {
                            values.add(value);
                        }
                    }
                }
            }
        }
        // List.sort is stable, so alternatives of the same quality keep their order
        values.sort(Comparator.comparing((QualityValue<T> v) -> v.quality()).reversed());
        final List<T> ordered = new ArrayList<>(values.size());
        for (final QualityValue<T> value : values) {
            ordered.add(value.value());
        }
        return ordered;
    }

    private QualityValue<T> parse(final String alternative) {
        // An alternative without a q parameter has the default quality 1.
        float quality = 1f;
        final StringBuilder text = new StringBuilder();
        for (final String part : alternative.split(";")) {
            final String trimmed = part.trim();
            final int eq = trimmed.indexOf('=');
            // A parameter named q in any case is the quality; the other parts are kept, trimmed
            // and joined by ';': "text/html ; level=1;Q=0.5" gives the factory "text/html;level=1"
            // with quality 0.5.
            if (eq != -1 && "q".equals(trimmed.substring(0, eq).trim().toLowerCase(Locale.ROOT))) {
                try {
                    // When q appears several times, the last one wins. Float.parseFloat also
                    // accepts forms such as "1e-1" or "0.5f".
                    quality = Float.parseFloat(trimmed.substring(eq + 1).trim());
                } catch (NumberFormatException e) {
                    // An unreadable quality drops the whole alternative rather than defaulting to
                    // 1.
                    return null;
                }
            } else if (!trimmed.isEmpty()) {
                if (text.length() > 0) {
                    text.append(';');
                }
                text.append(trimmed);
            }
        }
        // An empty alternative, as in "en,,fr", or one holding only a q parameter, yields nothing.
        if (text.length() == 0) {
            return null;
        }
        try {
            final T value = factory.apply(text.toString());
            return value == null ? null : new QualityValue<>(value, quality);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private final QualityValue.Factory<T> factory;
}
