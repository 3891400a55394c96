package oracle.dbtools.http.versioning;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A version of an API, such as {@code 24.1.0}. Versions are ordered by their numbers, element by
 * element ({@code 19.10.0} comes after {@code 19.2.0}); equal numbers are the same version. A
 * version knows its predecessor and successor, its lifecycle and, once deprecated, when it
 * terminates.
 */
public final class APIVersion implements Comparable<APIVersion> {

    private final APIVersionLifecycle lifecycle;
    private final APIVersion next;
    private final List<Integer> numbers;
    private final APIVersion previous;
    private final Instant terminationDate;
    private final String versionNumber;

    private APIVersion(Builder builder) {
        this.versionNumber = builder.versionNumber;
        // Parsed once here so compareTo and hashCode need not split again. A malformed number
        // makes build and valueOf throw at this point.
        this.numbers = numbers(builder.versionNumber);
        this.lifecycle = builder.lifecycle;
        this.previous = builder.previous;
        this.next = builder.next;
        this.terminationDate = builder.terminationDate;
    }

    /**
     * @param versionNumber the number of a version, digits separated by dots
     * @return an active version of that number, without predecessor or successor
     * @throws IllegalArgumentException if the number is not digits separated by dots
     */
    public static APIVersion valueOf(String versionNumber) {
        return new Builder(versionNumber).build();
    }

    @Override
    public int compareTo(APIVersion other) {
        // Any version sorts after null.
        if (other == null) {
            return 1;
        }
        // Missing trailing elements count as 0, so 1.0 and 1.0.0 compare equal. 19.10 and 19.2 are
        // decided at the second element, 10 against 2.
        int size = Math.max(numbers.size(), other.numbers.size());
        for (int i = 0; i < size; i++) {
            int left = i < numbers.size() ? numbers.get(i) : 0;
            int right = i < other.numbers.size() ? other.numbers.get(i) : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows compareTo, so 24.1 equals 24.1.0 though their toString differs.
        // Lifecycle, neighbours and termination date are ignored.
        return obj instanceof APIVersion && compareTo((APIVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are dropped so that versions equal by compareTo hash alike: 24.1.0 and
        // 24.1 both hash the list [24, 1].
        List<Integer> significant = new ArrayList<>(numbers);
        while (!significant.isEmpty() && significant.get(significant.size() - 1) == 0) {
            significant.remove(significant.size() - 1);
        }
        return Objects.hash(significant);
    }

    public APIVersionLifecycle lifecycle() {
        return lifecycle;
    }

    /**
     * @return a builder of a copy of this version
     */
    public Builder modify() {
        // The copy shares this version's previous and next objects.
        return new Builder(versionNumber).lifecycle(lifecycle).previous(previous).next(next).terminationDate(terminationDate);
    }

    /**
     * @return the successor of this version, null if none is known
     */
    public APIVersion next() {
        return next;
    }

    /**
     * @return the predecessor of this version, null if none is known
     */
    public APIVersion previous() {
        return previous;
    }

    /**
     * @return when a deprecated version stops being served, null if not known
     */
    public Instant terminationDate() {
        return terminationDate;
    }

    @Override
    public String toString() {
        return versionNumber;
    }

    public String versionNumber() {
        return versionNumber;
    }

    private static List<Integer> numbers(String versionNumber) {
        List<Integer> numbers = new ArrayList<>();
        // The -1 limit keeps trailing empty elements, so "1." fails instead of reading as 1. An
        // empty number fails too.
        for (String part : versionNumber.split("\\.", -1)) {
            try {
                numbers.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a version number: " + versionNumber, e);
            }
        }
        return numbers;
    }

    /**
     * Builds a version.
     */
    public static final class Builder {

        private APIVersionLifecycle lifecycle = APIVersionLifecycle.ACTIVE;
        private APIVersion next;
        private APIVersion previous;
        private Instant terminationDate;
        private final String versionNumber;

        private Builder(String versionNumber) {
            // A null number throws NullPointerException. Surrounding whitespace is trimmed, so "
            // 24.1 " is stored as "24.1".
            this.versionNumber = Objects.requireNonNull(versionNumber).trim();
        }

        public APIVersion build() {
            return new APIVersion(this);
        }

        public Builder lifecycle(APIVersionLifecycle lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        public Builder next(APIVersion next) {
            this.next = next;
            return this;
        }

        public Builder previous(APIVersion previous) {
            this.previous = previous;
            return this;
        }

        public Builder terminationDate(Instant terminationDate) {
            this.terminationDate = terminationDate;
            return this;
        }
    }
}
