package oracle.dbtools.url.mapping;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Keys of the URL mapping message bundle, {@code URLMappingMessages.properties} beside this class.
 */
public class URLMappingMessages {
	public static final String MAP_URL_DB_NAME = "MAP_URL_DB_NAME"; //$NON-NLS-1$
	public static final String MAP_URL_DESCRIPTION = "MAP_URL_DESCRIPTION"; //$NON-NLS-1$
	public static final String MAP_URL_PATTERN = "MAP_URL_PATTERN"; //$NON-NLS-1$
	public static final String MAP_URL_SCHEMA_NAME = "MAP_URL_SCHEMA_NAME"; //$NON-NLS-1$
	public static final String MAP_URL_SERVICE_NAME = "MAP_URL_SERVICE_NAME"; //$NON-NLS-1$
	public static final String MAP_URL_TYPE = "MAP_URL_TYPE"; //$NON-NLS-1$
	public static final String MAP_URL_WORKSPACE = "MAP_URL_WORKSPACE"; //$NON-NLS-1$
	public static final String NOT_A_CDB = "NOT_A_CDB"; //$NON-NLS-1$
	public static final String NOT_A_PDB = "NOT_A_PDB"; //$NON-NLS-1$

	/**
	 * Holds constants only and is never instantiated.
	 */
	private URLMappingMessages() {
	}

	/**
	 * Builds a message for one of the keys above, read from the bundle beside this class, with the
	 * given arguments.
	 */
	public static TranslatableMessage from(String messageId, Object... arguments) {
		return new TranslatableMessage(URLMappingMessages.class, messageId, "", arguments);
	}
}
