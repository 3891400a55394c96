/*
 * Builds immutable links and link sets behind the Hyperlink and HyperlinkSet interfaces, whose
 * default serialize methods write their JSON. A LinkBuilder needs a rel and an href, may take a
 * media type, and always builds a non-templated GET link. A SetBuilder collects links in the order
 * added, making them through linkBuilder when given a rel and an href. Its build copies the list
 * into an unmodifiable SetImpl, so later adds leave sets already built unchanged.
 */
package oracle.dbtools.common.hyperlinks;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Factory for {@link Hyperlink}s and {@link HyperlinkSet}s.
 */
public abstract class Hyperlinks {
    private Hyperlinks() {
        /* prevent instantiation */
    }

    /**
     * @return a builder of a link of the relation to the target.
     */
    public static Hyperlink.Builder linkBuilder(final String rel, final String href) {
        return new LinkBuilder(rel, href);
    }

    /**
     * @return a builder of a link of the relation to the target.
     */
    public static Hyperlink.Builder linkBuilder(final String rel, final URI href) {
        // A null href throws NullPointerException here, before LinkBuilder's own check runs.
        return linkBuilder(rel, href.toString());
    }

    /**
     * @return a builder of a set of links.
     */
    public static HyperlinkSet.Builder setBuilder() {
        return new SetBuilder();
    }

    private static final class LinkBuilder implements Hyperlink.Builder {
        LinkBuilder(final String rel, final String href) {
            // Null rel or href fails when the builder is created, not at build. This lets
            // LinkImpl.equals call rel.equals and href.equals directly, while mediaType, which may
            // stay null, goes through Objects.equals.
            this.rel = Objects.requireNonNull(rel);
            this.href = Objects.requireNonNull(href);
        }

        @Override
        public Hyperlink build() {
            // Method GET and templated false mean Hyperlink.serialize writes neither the method
            // nor the templated member for these links.
            return new LinkImpl(rel, href, mediaType, GET, false);
        }

        @Override
        public Hyperlink.Builder mediaType(final CharSequence mediaType) {
            // Passing null clears a media type set earlier, and the CharSequence is turned into a
            // String at this point.
            this.mediaType = mediaType == null ? null : mediaType.toString();
            return this;
        }

        private final String href;
        private String mediaType;
        private final String rel;
    }

    private static final class LinkImpl implements Hyperlink {
        LinkImpl(final String rel, final String href, final String mediaType, final String method,
                final boolean templated) {
            this.rel = rel;
            this.href = href;
            this.mediaType = mediaType;
            this.method = method;
            this.templated = templated;
        }

        @Override
        public boolean equals(final Object obj) {
            // A link from another Hyperlink implementation never equals a LinkImpl, even when all
            // its accessors return the same values.
            if (!(obj instanceof LinkImpl)) {
                return false;
            }
            final LinkImpl other = (LinkImpl) obj;
            return rel.equals(other.rel) && href.equals(other.href) && Objects.equals(mediaType, other.mediaType)
                    && method.equals(other.method) && templated == other.templated;
        }

        @Override
        public int hashCode() {
            // Uses the same five fields as equals, so equal links give equal hash codes.
            return Objects.hash(rel, href, mediaType, method, templated);
        }

        @Override
        public String href() {
            return href;
        }

        @Override
        public String mediaType() {
            return mediaType;
        }

        @Override
        public String method() {
            return method;
        }

        @Override
        public String rel() {
            return rel;
        }

        @Override
        public boolean templated() {
            return templated;
        }

        @Override
        public String toString() {
            return "<" + href + ">; rel=\"" + rel + "\"";
        }

        private final String href;
        private final String mediaType;
        private final String method;
        private final String rel;
        private final boolean templated;
    }

    private static final class SetBuilder implements HyperlinkSet.Builder {
        @Override
        public HyperlinkSet.Builder add(final Hyperlink link) {
            // Rejecting null here keeps nulls out of every set built.
            links.add(Objects.requireNonNull(link));
            return this;
        }

        @Override
        public HyperlinkSet.Builder add(final String rel, final String href) {
            return add(linkBuilder(rel, href).build());
        }

        @Override
        public HyperlinkSet.Builder add(final String rel, final URI href) {
            return add(linkBuilder(rel, href).build());
        }

        @Override
        public HyperlinkSet build() {
            // The copy lets the builder keep collecting links after build without changing sets
            // already returned.
            return new SetImpl(new ArrayList<>(links));
        }

        private final List<Hyperlink> links = new ArrayList<>();
    }

    private static final class SetImpl implements HyperlinkSet {
        SetImpl(final List<Hyperlink> links) {
            // Only this set holds the list wrapped here, so iterator and values give read-only
            // access to it.
            this.links = Collections.unmodifiableList(links);
        }

        @Override
        public Iterator<Hyperlink> iterator() {
            return links.iterator();
        }

        @Override
        public String toString() {
            return links.toString();
        }

        @Override
        public Collection<Hyperlink> values() {
            return links;
        }

        private final List<Hyperlink> links;
    }

    private static final String GET = "GET";
}
