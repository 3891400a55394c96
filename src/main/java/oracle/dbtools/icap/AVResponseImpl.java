/*
 * Holds the outcome of one ICAP scan; each public constructor fills only the fields its case
 * needs, so threat stays null unless a threat is given and exception stays null unless a failure
 * is given.
 */
package oracle.dbtools.icap;

/**
 * Immutable {@link AVResponse}.
 */
public class AVResponseImpl implements AVResponse {

	public AVResponseImpl(AVStatus status) {
		this(status, null, null, null);
	}

	public AVResponseImpl(AVStatus status, Throwable exception) {
		this(status, null, null, exception);
	}

	public AVResponseImpl(AVStatus status, String threat, String infectionText) {
		this(status, threat, infectionText, null);
	}

	private AVResponseImpl(AVStatus status, String threat, String infectionText, Throwable exception) {
		this.status = status;
		this.threat = threat;
		this.infectionText = infectionText;
		this.exception = exception;
	}

	@Override
	public AVStatus getStatus() {
		return status;
	}

	@Override
	public String getThreat() {
		return threat;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {
		// Gives the status alone, or the status followed by the threat, e.g. INFECTED: X; the
		// exception is left out.
		return status + (threat == null ? "" : ": " + threat);
	}

	private final AVStatus status;
	private final String threat;
	private final String infectionText;
	private final Throwable exception;
}
