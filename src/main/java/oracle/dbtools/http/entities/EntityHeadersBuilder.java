/*
 * Accumulates changes to an optional base set of entity headers and applies them in build.
 * Appended values go to extraHeaders, while replacementHeaders holds one value per name that
 * overrides everything else, or the removal marker. build copies the base headers, appends the
 * extras, then sets or removes each replaced name, so replacements and removals win over both.
 * When nothing was changed, the base instance itself is returned.
 */
package oracle.dbtools.http.entities;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.ords.embed.http.HeaderName;

class EntityHeadersBuilder implements EntityHeaders.Builder {

    private final EntityHeaders existing;
    private final ImmutableMultiMap.Builder<HeaderName, String> extraHeaders;
    private final ImmutableMultiMap.Builder<HeaderName, String> replacementHeaders;

    // compared by identity to mark headers for removal
    private static final Object REMOVE_MARKER = "!";

    EntityHeadersBuilder(EntityHeaders existing) {
        this.existing = existing;
        this.extraHeaders = Immutables.multiMaps().builder();
        this.replacementHeaders = Immutables.multiMaps().builder();
    }

    @Override
    public EntityHeadersBuilder add(CharSequence name, CharSequence... values) {
        HeaderName normalized = HeaderName.from(name);
        for (CharSequence value : values) {
            if (value != null) {
                String text = value.toString();
                add(normalized, text);
            }
        }
        return this;
    }

    @Override
    public EntityHeadersBuilder add(CharSequence name, Iterable<? extends CharSequence> values) {
        HeaderName normalized = HeaderName.from(name);
        for (CharSequence value : values) {
            if (value != null) {
                String text = value.toString();
                add(normalized, text);
            }
        }
        return this;
    }

    @Override
    public EntityHeaders.Builder add(CharSequence name, String value) {
        // A null value is ignored entirely.
        if (value != null) {
            HeaderName normalized = HeaderName.from(name);
            String existing = replacementHeaders.get(normalized);
            // A pending replacement for this name is moved into the appended values ahead of the
            // new one, so both survive build; the replacement no longer overrides the new value.
            if (existing != null) {
                // After a removal, the new value becomes the replacement: remove("X") then
                // add("X", "v") makes build drop the base X values and set v.
                if (REMOVE_MARKER == (Object) existing) {
                    replacementHeaders.set(normalized, value);
                    return this;
                }
                extraHeaders.add(normalized, existing);
                replacementHeaders.remove(normalized);
            }
            extraHeaders.add(normalized, value);
        }
        return this;
    }

    @Override
    public EntityHeaders.Builder add(EntityHeaders existing) {
        // The other headers' entries are appended as extras through the String overload; this
        // builder's base set is unchanged.
        for (Iterator<? extends Map.Entry<? extends CharSequence, ? extends String>> iterator = existing.entries().iterator(); iterator.hasNext();) {
            Map.Entry<? extends CharSequence, ? extends String> header = iterator.next();
            add(header.getKey(), header.getValue());
        }
        return this;
    }

    @Override
    public EntityHeadersBuilder addHeaders(CharSequence... headerPairs) {
        // Arguments are name and value pairs, so the index advances twice per pass. A pair whose
        // value is null is skipped: ("A", null, "B", "1") adds only B.
        for (int i = 0; i < headerPairs.length; i++) {
            CharSequence name = headerPairs[i++];
            CharSequence value = headerPairs[i];
            if (value != null) {
                add(name, value);
            }
        }
        return this;
    }

    @Override
    public EntityHeaders build() {
        if (existing != null && extraHeaders.isEmpty() && replacementHeaders.isEmpty()) {
            // no need to rebuild
            return existing;
        }
        ImmutableMultiMap.Builder<HeaderName, String> modified = Immutables.multiMaps().builder();
        if (existing != null) {
            for (Iterator<Map.Entry<HeaderName, String>> iterator = existing.entries().iterator(); iterator.hasNext();) {
                Map.Entry<HeaderName, String> entry = iterator.next();
                modified.add(entry.getKey(), entry.getValue());
            }
        }

        for (Iterator<Map.Entry<HeaderName, String>> iterator = extraHeaders.build().entries().iterator(); iterator.hasNext();) {
            Map.Entry<HeaderName, String> entry = iterator.next();
            HeaderName name = entry.getKey();
            String value = entry.getValue();
            modified.add(name, value);
        }

        // Replacements are applied last, so a marked name loses all its values, including any
        // appended as extras, and a set name takes its replacement value.
        for (Iterator<Map.Entry<HeaderName, String>> iterator = replacementHeaders.build().entries().iterator(); iterator.hasNext();) {
            Map.Entry<HeaderName, String> entry = iterator.next();
            HeaderName name = entry.getKey();
            String value = entry.getValue();
            if (REMOVE_MARKER == (Object) value) {
                modified.remove(name);
            } else {
                modified.set(name, value);
            }
        }
        return new EntityHeadersImpl(modified.build());
    }

    @Override
    public EntityHeadersBuilder merge(EntityHeaders replacements) {
        for (Iterator<Map.Entry<HeaderName, String>> iterator = replacements.entries().iterator(); iterator.hasNext();) {
            Map.Entry<HeaderName, String> entry = iterator.next();
            HeaderName name = entry.getKey();
            String value = entry.getValue();
            replacementHeaders.set(name, value);
        }
        return this;
    }

    @Override
    public EntityHeadersBuilder remove(CharSequence name) {
        if (existing == null) {
            return this;
        }
        // only headers present in the existing set are marked for removal
        HeaderName normalized = HeaderName.from(name.toString());
        for (Iterator<Map.Entry<HeaderName, String>> iterator = existing.entries().iterator(); iterator.hasNext();) {
            Map.Entry<HeaderName, String> entry = iterator.next();
            if (normalized.equals(entry.getKey())) {
                replacementHeaders.set(normalized, (String) REMOVE_MARKER);
                return this;
            }
        }
        return this;
    }

    @Override
    public EntityHeadersBuilder remove(CharSequence name, CharSequence... additionalHeaders) {
        remove(name);
        for (CharSequence also : additionalHeaders) {
            remove(also);
        }
        return this;
    }

    @Override
    public EntityHeaders.Builder set(CharSequence name, String value) {
        HeaderName normalized = HeaderName.from(name);
        // Pending appended values for the name are discarded, so they cannot reappear alongside
        // this replacement.
        replacementHeaders.set(normalized, value);
        extraHeaders.remove(normalized);
        return this;
    }

    public int size() {
        // Counts only appended values; base headers and replacements are not included.
        return extraHeaders.size();
    }

    @Override
    public String toString() {
        // Builds the headers afresh on each call in order to render them.
        return build().toString();
    }

}
