package oracle.dbtools.installer.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.utils.TCPTNSEntry;

/**
 * Used to parse the various forms of jdbc.customUrl that Install can process.
 */
public class CustomUrlParser
{
	/**
	 * Constructor. Saves the customUrl value in a string.
	 * 
	 * @param customUrl
	 */
	public CustomUrlParser(String customUrl)
	{
		this.customUrl = customUrl;
		
		// A null or blank URL is never parsed, so every getter returns null; the guard also keeps
		// isJdbcUrl from calling toLowerCase on null.
		if ((customUrl!=null) && (!customUrl.isBlank()))
		{
			parseCustomUrl();
		}
	}

	/**
	 * If the customUrl parsed okay, it will contain the hostname used.
	 * 
	 * @return
	 */
	public String getHostname()
	{
		return this.host;
	}

	/**
	 * If the customUrl parsed okay, it will contain the port number.
	 * 
	 * @return
	 */
	public String getPort()
	{
		return this.port;
	}

	/**
	 * If the customUrl parsed okay and the format was either the service name format or jdbc tns entry format, 
	 * the function returns the servicename. If the format was sid format, the function returns null.
	 * 
	 * @return
	 */
	public String getServicename()
	{
		return this.serviceName;
	}

	/**
	 * If the customUrl parsed okay and the format was either the sid format or jdbc tns entry format, 
	 * the function returns the SID. If the format was service name format, the function returns null.
	 * 
	 * @return
	 */
	public String getSid()
	{
		return this.sid;
	}

	/**
	 * Evaluate the customUrl. It must start with "jdbc:oracle:thin:" or "jdbc:oracle:oci:".
	 * 
	 * @return
	 */
	private boolean isJdbcUrl()
	{
		// The prefix check ignores case, so "JDBC:Oracle:Thin:@..." is accepted too.
		String jdbcUrl = this.customUrl.toLowerCase();
		if ((jdbcUrl.startsWith(JDBC_ORACLE_THIN) ||
			 (jdbcUrl.startsWith(JDBC_ORACLE_OCI))
			))
		{
			// Return true if is starts with jdbc:oracle:thin: or jdbc:oracle:oci:
			return true;
		}
		else
		{
			// Does not start with one of those prefixes.
			return false;
		}
	}

	/**
	 * Check that the connection string was formatted as a service name i.e. "@//<host>:<port>/<servicename"
	 * 
	 * @param connectStr
	 * @return
	 */
	private boolean isServiceNameFormat(String connectStr)
	{
		Matcher m = SERVICE_FORMAT_PATTERN.matcher(connectStr);

		// Does it follow the service name format.
		if (m.matches())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Check that the connection string was formatted as a SID i.e. "@<host>:<port>:<sid".
	 * 
	 * @param connectStr
	 * @return
	 */
	private boolean isSidFormat(String connectStr)
	{
		Matcher m = SID_FORMAT_PATTERN.matcher(connectStr);

		// Does it follow the ojdbc sid format.
		if (m.matches())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Check that the JDBC connection string was followed by a TNS connection string defined 
	 * in a format such as:
	 * 
	 * "jdbc:oracle:thin:@(description= (retry_count=20)(retry_delay=3)
	 * (address=(protocol=tcps)(port=1522)(host=example.uk.example.com))
	 * (connect_data=(service_name=service.example.com))(security=
	 * (ssl_server_cert_dn= \"CN=example.uk.example.com,OU=Example Domain Control Validated\")))".
	 * 
	 * @return
	 */
	private boolean isTnsEntryFormat(String connectStr)
	{
		// Drop the leading "@" to get the descriptor.
		String descriptor = connectStr.substring(1);

		// Is there a "DESCRIPTION" string in the descriptor, if so we will process it using TCPTNSEntry.
		if (descriptor.toUpperCase().contains(TNS_DESCRIPTION))
		{
			return true;
		}
		else
		{
			// If no "DESCRIPTION" string found, then cannot be a TNS Entry format.
			return false;
		}
	}

	/**
	 * Parse the connection part of the customUrl, which can be in TNS entry, service name or SID format.
	 */
	private void parseCustomUrl()
	{
		// Does the start of the customUrl equal the jdbc:oracle:thin: or jdbc:oracle:oci: string?
		if (isJdbcUrl())
		{
			// Check the format of the connection information.
			int ndx = this.customUrl.indexOf("@");
			
			// Did we find the @ character
			if (ndx != -1)
			{
				// The substring starts at the first "@" and keeps it, because all three format
				// checks expect the leading "@".
				String connectStr = this.customUrl.substring(ndx);

				// Does the connectStr length at least equals the minimum size
				if (connectStr.length() >= MIN_SIZE)
				{
					// If follows a TNS Entry format, parse that.
					if (isTnsEntryFormat(connectStr))
					{
						parseTnsEntryFormat(connectStr);
					}
					else
					{
						// Is custom URL in the "@//<host>:<port>/<servicename" format
						if (isServiceNameFormat(connectStr))
						{
							parseServiceNameFormat(connectStr);
						}
						else
						{
							// Is Custom URL in the "@<host>:<port>:<sid" format
							if (isSidFormat(connectStr))
							{
								parseSidFormat(connectStr);
							}
						}
					}
				}
			}
		}
	}

	// Using regex to match the first format, where we want to keep the host, port and servicename.
	private void parseServiceNameFormat(String connectStr)
	{
		Matcher m = SERVICE_FORMAT_PATTERN.matcher(connectStr);

		// Does it follow the format needed.
		if (m.matches())
		{
			// matches() needs the whole string to fit, so trailing text such as a query string
			// rejects the URL. A service name may contain dots but not hyphens.
			this.host = m.group("host");
			// The port is kept as text of one or more digits. Its range is not checked.
			this.port = m.group("port");
			this.serviceName = m.group("servicename");
		}
	}

	// Using regex to match the second format, where we want to keep the host, port and sid.
	private void parseSidFormat(String connectStr)
	{
		Matcher m = SID_FORMAT_PATTERN.matcher(connectStr);

		// Does it follow the format needed.
		if (m.matches())
		{
			this.host = m.group("host");
			this.port = m.group("port");
			// The SID group allows no dots, so "@h:1521:orcl.x" is not parsed.
			this.sid = m.group("sid");
		}
	}

	/**
	 * In order to process the following customUrl format, we will pass it to TCPTNSEntry.
	 * 
	 * "jdbc:oracle:thin:@(description= (retry_count=20)(retry_delay=3)
	 * (address=(protocol=tcps)(port=1522)(host=example.uk.example.com))
	 * (connect_data=(service_name=service.example.com))(security=
	 * (ssl_server_cert_dn= \"CN=example.uk.example.com,OU=Example Domain Control Validated\")))".
	 * 
	 * The connection driver was already specified which is the first part of the string.
	 * 
	 * @param connectStr
	 */
	private void parseTnsEntryFormat(String connectStr)
	{
		// Drop the leading "@" to get the descriptor.
		String descriptor = connectStr.substring(1);

		// Use the TNS parsing utility to populate the fields.
		TCPTNSEntry entry = new TCPTNSEntry(TNS_ALIAS, descriptor);
		// All four fields are overwritten with whatever the TNS entry reports, including any null
		// values.
		this.host = entry.getHostname();
		this.port = entry.getPortno();
		this.serviceName = entry.getServicename();
		this.sid = entry.getSid();
	}

	// Field member for storing the value of the customUrl parsed.
	private final String customUrl;

	// Matches a format like this "@//localhost:1521/orclpdb".
	private static final Pattern SERVICE_FORMAT_PATTERN = Pattern
			.compile("@\\/\\/(?<host>.[a-zA-Z0-9-._]+):(?<port>\\d+)(\\/)(?<servicename>[a-zA-Z0-9._]+)");

	// Matches a format like this "@localhost:1521:orcl".
	private static final Pattern SID_FORMAT_PATTERN = Pattern.compile("@(?<host>[a-zA-Z0-9-._]+):(?<port>\\d+):(?<sid>[a-zA-Z0-9_]+)");

	// Minimum size for a valid part 2 of jdbc url string.
	private static final int MIN_SIZE = 6;

	// Fields to keep hostname, port, servicename or sid parsed.
	private String host;
	private String port;
	private String serviceName;
	private String sid;

	// Constants needed.
	private static final String JDBC_ORACLE_THIN = "jdbc:oracle:thin:";
	private static final String JDBC_ORACLE_OCI = "jdbc:oracle:oci:";
	private static final String TNS_ALIAS = "installer";
	private static final String TNS_DESCRIPTION = "DESCRIPTION";

}
