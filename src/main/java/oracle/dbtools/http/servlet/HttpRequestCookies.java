package oracle.dbtools.http.servlet;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * The cookies of a request, as the request's copies hold them.
 */
final class HttpRequestCookies {

    private final List<Cookie> cookies;

    private HttpRequestCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    static HttpRequestCookies from(HttpServletRequest request) {
        List<Cookie> cookies = new ArrayList<>();
        Cookie[] existing = request.getCookies();
        // getCookies() answers null when the request carries no cookies, so that case leaves the
        // list empty and getCookies() here answers null again.
        if (existing != null) {
            for (Cookie cookie : existing) {
                cookies.add(cookie);
            }
        }
        return new HttpRequestCookies(cookies);
    }

    /**
     * @return copies of the cookies, or null when there are none, as the servlet API has it
     */
    Cookie[] getCookies() {
        if (cookies.isEmpty()) {
            return null;
        }
        Cookie[] copies = new Cookie[cookies.size()];
        for (int i = 0; i < copies.length; i++) {
            // Each call hands out fresh clones, so a caller changing a returned cookie never
            // changes the cookies held here.
            copies[i] = (Cookie) cookies.get(i).clone();
        }
        return copies;
    }

    Builder modify() {
        return new Builder(this);
    }

    /**
     * Collects changes; {@link #build()} answers the same cookies when nothing changed.
     */
    static final class Builder {

        private final List<Cookie> cookies;
        private final HttpRequestCookies existing;
        private boolean modified;

        private Builder(HttpRequestCookies existing) {
            this.existing = existing;
            // The builder changes its own copy of the list; the instance it came from keeps its
            // cookies.
            this.cookies = new ArrayList<>(existing.cookies);
        }

        HttpRequestCookies build() {
            // The list is copied again so that later calls on this builder cannot reach an
            // instance already built.
            return modified ? new HttpRequestCookies(new ArrayList<>(cookies)) : existing;
        }

        Builder clear() {
            if (!cookies.isEmpty()) {
                cookies.clear();
                modified = true;
            }
            return this;
        }

        /**
         * Adds the cookie, replacing a cookie of the same name.
         */
        Builder setCookie(String name, String value) {
            // Every cookie of that name is removed first, so at most one remains. The builder
            // counts as modified even when the value is unchanged.
            cookies.removeIf(cookie -> cookie.getName().equals(name));
            cookies.add(new Cookie(name, value));
            modified = true;
            return this;
        }
    }
}
