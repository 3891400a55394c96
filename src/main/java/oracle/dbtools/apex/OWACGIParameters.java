/*
 * Holds the CGI environment variable names passed to an OWA request and a case-insensitive
 * membership test over them. OWAHeaders.getHeaders sets these variables itself. It calls
 * isCGIParameter to skip any incoming request header or extra header carrying one of these names,
 * so a client header cannot replace a value the gateway computes. The set is built once from every
 * constant declared here, and a new constant counts as a CGI name only after it is also added to
 * that list.
 */
package oracle.dbtools.apex;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

class OWACGIParameters {
	static final String WEB_AUTHENT_PREFIX = "WEB_AUTHENT_PREFIX";
	static final String SERVER_SOFTWARE = "SERVER_SOFTWARE";
	static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
	static final String SERVER_PORT = "SERVER_PORT";
	static final String SERVER_NAME = "SERVER_NAME";
	static final String SCRIPT_PREFIX = "SCRIPT_PREFIX";
	static final String SCRIPT_NAME = "SCRIPT_NAME";
	static final String REQUEST_SCHEME = "REQUEST_SCHEME";
	static final String REQUEST_PROTOCOL = "REQUEST_PROTOCOL";
	static final String REQUEST_METHOD = "REQUEST_METHOD";
	static final String REQUEST_IANA_CHARSET = "REQUEST_IANA_CHARSET";
	static final String REQUEST_CHARSET = "REQUEST_CHARSET";
	static final String REMOTE_ADDR = "REMOTE_ADDR";
	static final String QUERY_STRING = "QUERY_STRING";
	static final String PLSQL_GATEWAY = "PLSQL_GATEWAY";
	static final String PATH_INFO = "PATH_INFO";
	static final String PATH_ALIAS = "PATH_ALIAS";
	static final String HTTP_USER_AGENT = "HTTP_USER_AGENT";
	static final String HTTP_REFERER = "HTTP_REFERER";
	static final String HTTP_PORT = "HTTP_PORT";
	static final String HTTP_ORACLE_ECID = "HTTP_ORACLE_ECID";
	static final String HTTP_HOST = "HTTP_HOST";
	static final String HTTP_IF_NONE_MATCH = "HTTP_IF_NONE_MATCH";
	static final String HTTP_IF_MODIFIED_SINCE = "HTTP_IF_MODIFIED_SINCE";
	static final String HTTP_COOKIE = "HTTP_COOKIE";
	static final String HTTP_ACCEPT_CHARSET = "HTTP_ACCEPT_CHARSET";
	static final String HTTP_ACCEPT_LANGUAGE = "HTTP_ACCEPT_LANGUAGE";
	static final String HTTP_ACCEPT_ENCODING = "HTTP_ACCEPT_ENCODING";
	static final String HTTP_ACCEPT = "HTTP_ACCEPT";
	static final String GATEWAY_INTERFACE = "GATEWAY_INTERFACE";
	static final String GATEWAY_VERSION = "GATEWAY_IVERSION";
	static final String DOCUMENT_TABLE = "DOCUMENT_TABLE";
	static final String DOC_ACCESS_PATH = "DOC_ACCESS_PATH";
	static final String DAD_NAME = "DAD_NAME";
	/**
	 * The header map uses the string values, not the constant names. OWAHeaders sets both version
	 * constants to the same version text.
	 */
	static final String PRODUCT_VERSION = "ORDS_VERSION";
	static final String PRODUCT_VERSION_LEGACY = "APEX_LISTENER_VERSION";
	static final String REMOTE_USER = "REMOTE_USER";
	static final String REMOTE_IDENT = "REMOTE_IDENT";

    static final String REQUEST_CONTEXT_PATH = "REQUEST_CONTEXT_PATH";


	/**
	 * Upper-cases the name before the lookup because every entry is upper case. For example,
	 * "http_cookie" becomes "HTTP_COOKIE" and matches, while "Cookie" becomes "COOKIE" and does
	 * not. A null name throws NullPointerException from toUpperCase.
	 */
	static boolean isCGIParameter(String headerName) {
		return CGI_PARAMETERS.contains(headerName.toUpperCase());
	}

	private static final Set<String> CGI_PARAMETERS = new TreeSet<String>(
			Arrays.asList(WEB_AUTHENT_PREFIX, SERVER_SOFTWARE, SERVER_PROTOCOL, SERVER_PORT, SERVER_NAME, SCRIPT_PREFIX,
					SCRIPT_NAME, REQUEST_SCHEME, REQUEST_PROTOCOL, REQUEST_METHOD, REQUEST_IANA_CHARSET, REQUEST_CHARSET,
					REMOTE_ADDR, QUERY_STRING, PLSQL_GATEWAY, PATH_INFO, PATH_ALIAS, HTTP_USER_AGENT, HTTP_REFERER, HTTP_PORT,
					HTTP_ORACLE_ECID, HTTP_HOST, HTTP_IF_NONE_MATCH, HTTP_IF_MODIFIED_SINCE, HTTP_COOKIE, HTTP_ACCEPT_CHARSET,
					HTTP_ACCEPT_LANGUAGE, HTTP_ACCEPT_ENCODING, HTTP_ACCEPT, GATEWAY_INTERFACE, GATEWAY_VERSION,
					DOCUMENT_TABLE, DOC_ACCESS_PATH, DAD_NAME, PRODUCT_VERSION, PRODUCT_VERSION_LEGACY, REMOTE_USER, REMOTE_IDENT, REQUEST_CONTEXT_PATH));

}
