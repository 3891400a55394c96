package oracle.dbtools.common.wallet;

import java.io.IOException;

/**
 * Signals that a {@link Wallet} can't be read, written or changed.
 */
public class WalletException extends IOException {

	public WalletException(String message) {
		super(message);
	}

	/**
	 * The message is taken from the cause, since IOException builds it from cause.toString().
	 */
	public WalletException(Throwable cause) {
		super(cause);
	}

	public WalletException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
