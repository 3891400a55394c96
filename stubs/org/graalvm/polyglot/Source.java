// Stand-in for the polyglot API's Source: only the members this program calls.
package org.graalvm.polyglot;

import java.io.IOException;
import java.io.Reader;

/**
 * Guest code with its language and name.
 */
public final class Source {

    final String language;

    final String characters;

    final String name;

    private Source(String language, String characters, String name) {
        this.language = language;
        this.characters = characters;
        this.name = name;
    }

    public static Builder newBuilder(String language, Reader characters, String name) {
        return new Builder(language, characters, name);
    }

    /**
     * Reads the code on build.
     */
    public static final class Builder {

        private final String language;

        private final Reader characters;

        private final String name;

        private Builder(String language, Reader characters, String name) {
            this.language = language;
            this.characters = characters;
            this.name = name;
        }

        public Source build() throws IOException {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = characters.read(buffer)) >= 0;) {
                text.append(buffer, 0, n);
            }
            return new Source(language, text.toString(), name);
        }
    }
}
