package oracle.dbtools.auth.crypto;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link CryptoKeys} used when no key is configured: random keys made once for the life of
 * the process, so messages sealed with them can't be opened after a restart.
 */
@Provides
public class FallbackCryptoKeys {

    @Inject
    public FallbackCryptoKeys() {
    }

    /**
     * The keys.
     *
     * @return the keys.
     */
    public CryptoKeys cryptoKeys() {
        return KEYS;
    }

    /**
     * Static, so every instance hands out the same keys for the life of the process.
     */
    private static final CryptoKeys KEYS = CryptoKeys.builder().build();
}
