/*
 * Turns JAXB validation events into log entries and decides whether reading or writing goes on:
 * handleEvent returns true for warnings only.
 */
package oracle.dbtools.common.xml;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Logs the problems JAXB meets while reading or writing a document. Warnings let the work go on;
 * errors stop it.
 */
public class JAXBErrorLog implements ValidationEventHandler {

	public JAXBErrorLog(Log log) {
		this.log = log;
	}

	@Override
	public boolean handleEvent(ValidationEvent event) {
		final String message = message(event);
		switch (event.getSeverity()) {
		case ValidationEvent.WARNING:
			log.warning(message);
			return true;
		// Errors and fatal errors both land here: logged as severe, the linked exception only at
		// fine level, and false stops JAXB.
		default:
			log.severe(message);
			if (event.getLinkedException() != null) {
				log.fine(event.getLinkedException());
			}
			return false;
		}
	}

	private static String message(ValidationEvent event) {
		final StringBuilder b = new StringBuilder();
		b.append(event.getMessage());
		final ValidationEventLocator locator = event.getLocator();
		if (locator != null && locator.getLineNumber() >= 0) {
			b.append(" (line ").append(locator.getLineNumber()).append(", column ")
					.append(locator.getColumnNumber()).append(')');
		}
		return b.toString();
	}

	private final Log log;
}
