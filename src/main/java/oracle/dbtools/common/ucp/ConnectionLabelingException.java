package oracle.dbtools.common.ucp;

import java.util.Properties;

/**
 * Signals that a pooled connection could not be brought to the state its labels ask for.
 */
public class ConnectionLabelingException extends RuntimeException {

	/**
	 * The step of labeling that failed.
	 */
	public enum Phase {
		/** The schema asked for is not allowed. */
		BLACKLIST,
		/** Closing the proxy session of the previous schema. */
		CLOSE_PROXY,
		/** Recording the cleanup mode. */
		CONFIGURE_CLEANUP_MODE,
		/** Turning auto-commit off. */
		DISABLE_AUTO_COMMIT,
		/** Opening a proxy session to the schema. */
		PROXY_TO_SCHEMA,
		/** Switching to the container. */
		SET_CONTAINER
	}

	public ConnectionLabelingException(Phase phase, String url, Properties labels, Throwable cause) {
		// For example, phase SET_CONTAINER with a cause gives "SET_CONTAINER failed for <url>
		// <labels>: <cause message>". A null cause drops the part after the labels.
		super(phase + " failed for " + url + " " + labels + (cause == null ? "" : ": " + cause.getMessage()), cause);
		this.phase = phase;
		this.url = url;
		this.labels = labels;
	}

	/**
	 * The labels asked for.
	 * 
	 * @return the labels.
	 */
	public Properties labels() {
		return labels;
	}

	/**
	 * The step that failed.
	 * 
	 * @return the phase.
	 */
	public Phase phase() {
		return phase;
	}

	/**
	 * The URL of the database of the connection.
	 * 
	 * @return the URL.
	 */
	public String url() {
		return url;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Being transient, the labels are not serialized, so they read as null after deserialization.
	 */
	private final transient Properties labels;
	private final Phase phase;
	private final String url;
}
