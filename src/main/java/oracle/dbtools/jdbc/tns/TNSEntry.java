package oracle.dbtools.jdbc.tns;

import java.net.URI;
import java.sql.SQLException;

import oracle.dbtools.jdbc.DataSourceBuilder;

/**
 * A net service name of tnsnames.ora and its connect descriptor.
 */
public class TNSEntry {

	private final String name;
	private final String connectionDescriptor;
	private final URI httpsProxy;

	/**
	 * Package-private, so entries come only from TNSNames.read; such an entry has no HTTPS proxy.
	 */
	TNSEntry(String name, String connectionDescriptor) {
		this(name, connectionDescriptor, null);
	}

	private TNSEntry(String name, String connectionDescriptor, URI httpsProxy) {
		this.name = name;
		this.connectionDescriptor = connectionDescriptor;
		this.httpsProxy = httpsProxy;
	}

	public String getName() {
		return name;
	}

	public String getConnectionDescriptor() {
		return connectionDescriptor;
	}

	/**
	 * The same entry, to be reached through the HTTPS proxy.
	 */
	public TNSEntry withHttpsProxy(URI proxy) {
		// Returns a new entry and leaves this one without the proxy; a null proxy gives an entry
		// that configure treats as having none.
		return new TNSEntry(name, connectionDescriptor, proxy);
	}

	/**
	 * Points the data source at the descriptor (a thin-driver URL), through the HTTPS proxy when
	 * one is given.
	 */
	public <B extends DataSourceBuilder<?>> B configure(B builder) throws SQLException {
		if (httpsProxy != null) {
			builder.httpsProxy(httpsProxy);
		}
		// Every run of whitespace is dropped, so a descriptor written over several lines becomes
		// one line: "(HOST = db1)" becomes "(HOST=db1)".
		builder.url("jdbc:oracle:thin:@" + connectionDescriptor.replaceAll("\\s+", ""));
		return builder;
	}

	@Override
	public String toString() {
		return name + " = " + connectionDescriptor;
	}
}
