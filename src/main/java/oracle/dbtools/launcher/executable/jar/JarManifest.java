/*
 * Wraps a java.util.jar.Manifest that is either parsed from a stream with read() or assembled
 * through a Builder, and serializes it back to bytes, text or a stream. The Builder keeps main
 * attributes in a Section.Builder and named sections in a map sorted by name, and build() copies
 * both into a fresh Manifest. modify() runs the other way: it copies an existing manifest's main
 * attributes and named entries into a new Builder, so later Builder calls leave this instance
 * untouched. A Section holds one attribute group, copied from its builder at build time.
 */
package oracle.dbtools.launcher.executable.jar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A wrapper for java.util.jar.Manifest.
 *
 */
public class JarManifest {

    /**
     * Every manifest built here starts with Manifest-Version 1.0, and the builder's own values are
     * written after it.
     */
    private static Manifest newManifest() {
        Manifest manifest = new Manifest();
        Attributes mattr = manifest.getMainAttributes();
        mattr.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
        return manifest;
    }
    private final Manifest manifest;
    public static final String MAIN_CLASS = "Main-Class";

    public Builder modify() {
        Builder builder = builder();
        // Keys are Attributes.Name objects, so toString() turns them back into the plain header
        // names that the builder expects.
        manifest.getMainAttributes().forEach((k,v) -> builder.set(k.toString(), v.toString()));
        for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
            Section attributes = Section.of(entry.getValue());
            builder.set(entry.getKey(), attributes);
        }
        return builder;
    }

    private JarManifest(Builder builder) {
        Manifest manifest = newManifest();
        Attributes manifestMain = manifest.getMainAttributes();
        Section main = builder.main.build();
        // The builder's values are put after the default version, so a Manifest-Version set in the
        // builder, or one copied in by modify(), replaces 1.0.
        main.forEach(manifestMain::putValue);
        builder.sections.forEach((name, section) -> section.add(manifest, name));
        this.manifest = manifest;
    }

    private JarManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    public InputStream toInputStream() {
        return new ByteArrayInputStream(toByteArray());
    }

    @Override
    public String toString() {
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Writing goes to an in-memory buffer, so the checked IOException is rethrown unchecked rather
     * than declared.
     */
    private byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            manifest.write(bytes);
            return bytes.toByteArray();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Section {

        void add(Manifest manifest, String name) {
            // computeIfAbsent merges into an existing entry of the same name, with this section's
            // values overwriting keys that are equal.
            Attributes attributes = manifest.getEntries().computeIfAbsent(name, k -> new Attributes());
            values.forEach(attributes::putValue);
        }

        public static class Builder {
            private final Map<String,String> values = new TreeMap<>();

            private Builder() {
            }

            public Section build() {
                return new Section(this);
            }

            /**
             * A null value deletes the key. Keys are compared as exact strings here, while
             * Attributes.Name ignores case, so "main-class" and "Main-Class" stay separate in this
             * map and the later put wins in the manifest.
             */
            public void set(CharSequence name, CharSequence value) {
                String normalized = name.toString();
                if (value == null)
                    values.remove(normalized);
                else
                    values.put(normalized, value.toString());
            }
        }

        private final Map<String, String> values;

        private Section(Builder builder) {
            // Copying the sorted TreeMap into a LinkedHashMap keeps the name order and detaches
            // the section from later builder changes.
            values = new LinkedHashMap<>(builder.values);
        }

        /**
         * A null input gives a null section, which Builder.set treats as a removal.
         */
        public static Section of(Attributes existing) {
            if (existing == null)
                return null;
            Builder builder = builder();
            existing.forEach((k,v) -> builder.set(k.toString(), v.toString()));
            return builder.build();
        }

        public void forEach(BiConsumer<String, String> action) {
            values.forEach(action);
        }

        @Override
        public String toString() {
            return values.toString();
        }

        public static Builder builder() {
            return new Builder();
        }

    }

    public static class Builder {
        private final Map<String, Section> sections;
        private final Section.Builder main = Section.builder();

        private Builder() {
            sections = new TreeMap<>();
        }

        public JarManifest build() {
            return new JarManifest(this);
        }

        /**
         * Stores the value under Main-Class in the main attributes; passing null removes it.
         */
        public Builder mainClass(CharSequence value) {
            return set(MAIN_CLASS, value);
        }

        public Builder mainClass(Class<?> mainClass) {
            return mainClass(mainClass.getName());
        }

        /**
         * A null section removes any section already registered under that name.
         */
        public Builder set(CharSequence name, Section section) {
            String normalized = name.toString();
            if (section == null)
                sections.remove(normalized);
            else {
                sections.put(normalized, section);
            }
            return this;
        }

        public Builder set(CharSequence name, CharSequence value) {
            main.set(name, value);
            return this;
        }
    }

    /**
     * Returns null when the main attributes have no such header.
     */
    public String get(CharSequence name) {
      return manifest.getMainAttributes().getValue(name.toString());
    }

    /**
     * Returns null when the manifest has no entry with that name; otherwise returns a detached
     * copy.
     */
    public Section section(CharSequence name) {
        return Section.of(manifest.getAttributes(name.toString()));
    }

    /**
     * The caller still owns the stream and must close it.
     */
    public static JarManifest read(InputStream contents) throws IOException {
        return new JarManifest(new Manifest(contents));
    }
}
