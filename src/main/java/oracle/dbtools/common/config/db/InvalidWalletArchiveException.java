package oracle.dbtools.common.config.db;

import java.io.IOException;

import oracle.dbtools.common.DbCommonMessages;

/**
 * Raised when the wallet archive of a pool (db.wallet.zip or db.wallet.zip.path) can't be read or
 * does not hold what a connection needs.
 */
public class InvalidWalletArchiveException extends IOException {

    /**
     * Private, so instances come only from invalid().
     */
    private InvalidWalletArchiveException(final String message) {
        super(message);
    }

    /**
     * @return the exception for an archive that is not valid.
     */
    public static InvalidWalletArchiveException invalid() {
        // The message is formatted from the INVALID_WALLET_ARCHIVE key and names no archive or
        // cause.
        return new InvalidWalletArchiveException(DbCommonMessages.format("INVALID_WALLET_ARCHIVE"));
    }

    private static final long serialVersionUID = -4398061298245036712L;
}
