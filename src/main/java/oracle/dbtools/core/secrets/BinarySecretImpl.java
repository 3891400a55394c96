package oracle.dbtools.core.secrets;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * A {@code BinarySecretImpl} is the private default implementation of a {@code BinarySecret}.
 * As a precaution to memory scanning attacks, the secret is encrypted. {@link BinarySecretImpl#map(BinarySecret.ProtectedMapper, TextSecret)} might
 * decrypt this {@code BinarySecret} if its is not already erased.
 */
public class BinarySecretImpl implements BinarySecret {

    /**
     * The hash code for 'no value'.
     */
    private static final int NULL_HASH_CODE = Objects.hashCode(null);

    /**
     * The 'no value' instance. The hash code is always {code #NULL_HASH_CODE}.
     *
     * @see #hashCode()
     */
    private static final BinarySecret NONE = new BinarySecretImpl(NULL_HASH_CODE, null, null);

    /**
     * Decryptor if granted.
     *
     * @see #BinarySecretImpl(int, byte[], Function)
     * @see #decrypt()
     */
    private final Function<byte[], byte[]> decryptor;

    /**
     * When the secret {@link #state} is VALUE, this is a secret obfuscated with {@link #decryptor}.
     * When the state is {@link State#NONE}, this is {@code null}; when it is {@link State#ERASED}, its bytes
     * have been erased.
     *
     * @see #state
     */
    private final byte[] obfuscated;

    /**
     * Atomic secret state.
     *
     * @see #close()
     */
    private final AtomicReference<State> state;

    /**
     * Secret hash code. It is toggled to {@link #NULL_HASH_CODE} upon
     * {@link #close()}.
     *
     * @see #close()
     */
    private transient int hashCode;

    /**
     * Creates a secret from the {@code obfuscated} bytes. They are only decrypted with the {@code decryptor}
     * on demand, e.g. by {@link #map(BinarySecret.ProtectedMapper, TextSecret)}.
     */
    BinarySecretImpl(int hashCode, byte[] obfuscated, Function<byte[], byte[]> decryptor) {
        this(obfuscated == null ? State.NONE : State.VALUE, obfuscated == null ? NULL_HASH_CODE : hashCode, obfuscated, decryptor);
    }

    /**
     * Creates a secret with the given {@code state}, {@code hashCode}, {@code obfuscated} bytes and
     * {@code decryptor}.
     */
    BinarySecretImpl(State state, int hashCode, byte[] obfuscated, Function<byte[], byte[]> decryptor) {
        // The atomic state lets close switch VALUE to ERASED exactly once, even when threads race.
        this.state = new AtomicReference<>(state);
        this.hashCode = hashCode;
        this.obfuscated = obfuscated;
        this.decryptor = decryptor;
    }

    static BinarySecret copyOf(BinarySecret secret) {
        if (secret == null) {
            return BinarySecret.none();
        }
        if (secret instanceof BinarySecretImpl) {
            BinarySecretImpl existing = (BinarySecretImpl) secret;
            State state = existing == null ? State.NONE : existing.state.get();
            switch (state) {
                case VALUE:
                    final byte[] obfuscated = existing.obfuscated;
                    byte[] dupe = Arrays.copyOf(obfuscated, obfuscated.length);
                    return new BinarySecretImpl(existing.hashCode, dupe, existing.decryptor);
                case ERASED:
                    throw new SecretErasedException();
                default:
            }
            return none();
        }
        throw new IllegalArgumentException(secret.toString());
    }

    /**
     * Do the two {@link #decrypt() plain text} values of {code expected} and {@code actual} compare equal?
     *
     * @param expected The expected
     * @param actual   The under test
     * @return {code true} are the two secrets the same
     */
    private static boolean equalPlainText(BinarySecretImpl expected, BinarySecretImpl actual) {
        // Both plain texts are erased in the finally block, even if the comparison throws.
        byte[] expectedPlainText = expected.decrypt();
        byte[] actualPlainText = actual.decrypt();
        try {
            return expectedPlainText == null ? actualPlainText == null : Arrays.equals(expectedPlainText, actualPlainText);
        } finally {
            BinarySecret.erase(expectedPlainText);
            BinarySecret.erase(actualPlainText);
        }
    }

    /**
     * Gets the "no value" binary secret.
     *
     * @return The no value.
     * @see #isPresent()
     * @see #map(BinarySecret.ProtectedMapper, TextSecret)
     */
    static BinarySecret none() {
        return NONE;
    }

    @Override
    public void close() {
        // Only the first close of a VALUE secret erases the bytes and resets the hash. NONE
        // secrets and secrets already ERASED are left unchanged.
        if (state.compareAndSet(State.VALUE, State.ERASED)) {
            BinarySecret.erase(obfuscated);
            hashCode = NULL_HASH_CODE;
        }
    }

    /**
     * Decrypt the plain-text as a byte-array if this is not {@link State#ERASED}.
     *
     * @return The byte array {@code plainText}, or {@code null} if there is no value
     * @throws SecretErasedException If this  is {@link State#ERASED}
     * @see #map(BinarySecret.ProtectedMapper, TextSecret)
     */
    byte[] decrypt() {
        State state = this.state.get();
        switch (state) {
            case VALUE:
                // The caller must erase the returned plain text. map, mapOrElse and equalPlainText
                // do this in finally blocks.
                return decryptor.apply(obfuscated);
            case ERASED:
                throw new SecretErasedException();
            default:
                return null;
        }
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BinarySecretImpl)) {
            return false;
        }

        BinarySecretImpl secret = (BinarySecretImpl) o;
        // Hash and state are compared before decrypting, so secrets that differ there are rejected
        // without exposing plain text.
        return hashCode == secret.hashCode &&
                state.get().equals(secret.state.get()) &&
                equalPlainText(this, secret);
    }

    @Override
    public boolean isPresent() {
        State state = this.state.get();
        return State.VALUE == state;
    }

    @Override
    public <T> T map(BinarySecret.ProtectedMapper<T> mapper, TextSecret password) {
        // The plain text is erased once the mapper returns, so the mapper must not keep the array.
        // Without a password value, the mapper gets null as the password. A NONE secret returns
        // null without calling the mapper.
        byte[] plainText = decrypt();
        if (plainText != null) {
            try {
                return password.mapOrElse(
                        (plainTextPassword) -> mapper.apply(plainText, plainTextPassword),
                        () -> mapper.apply(plainText, null));
            } finally {
                BinarySecret.erase(plainText);
            }
        }
        return null;
    }

    @Override
    public <T> T mapOrElse(BinarySecret.Mapper<T> mapper, Callable<T> action) {
        // Exceptions from the mapper or the action are rethrown wrapped by SecretException.of. The
        // plain text is erased even when the mapper fails.
        byte[] plainText = decrypt();
        if (plainText == null) {
            try {
                return action.call();
            } catch (Exception e) {
                throw SecretException.of(e);
            }
        }
        try {
            return mapper.apply(plainText);
        } catch (Exception e) {
            throw SecretException.of(e);
        } finally {
            BinarySecret.erase(plainText);
        }
    }

    /**
     * Secret state.
     */
    enum State {
        /**
         * No value.
         *
         * @see #obfuscated
         * @see #hashCode()
         */
        NONE,
        /**
         * Has value.
         *
         * @see #obfuscated
         * @see #hashCode()
         */
        VALUE,

        /**
         * Previously had value. Now erased.
         *
         * @see #obfuscated
         * @see #hashCode()
         */
        ERASED;
    }
}
