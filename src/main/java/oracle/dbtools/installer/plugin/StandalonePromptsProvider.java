/*
 * Declares the prompts that gather standalone-server settings: APEX image path, HTTP and HTTPS
 * ports, HTTPS host name, protocol type, and certificate and key files. Each method takes the
 * current Configuration and parameter map, returns a map of parameters and may throw IOException.
 * The interface fixes no order in which the prompts must run.
 */
package oracle.dbtools.installer.plugin;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * This interface is used to provide feature for HTTPS support for ORDS Standalone mode
 */
public interface StandalonePromptsProvider {

	
	public Map<String, String> promptApexImagePath(Configuration configuration, Map<String, String> parameters) throws IOException;
	public Map<String, String> promptHttpsHostName(Configuration configuration, Map<String, String> parameters) throws IOException;
	public Map<String, String> promptHttpPort(Configuration configuration, Map<String, String> parameters) throws IOException;
	public Map<String, String> promptHttpsPort(Configuration configuration, Map<String, String> parameters) throws IOException;
	/**
	 * Protocol choice and certificate handling are combined in one prompt, separate from the
	 * single-certificate and SSL file prompts below.
	 */
	public Map<String, String> promptProtocolTypeAndCerticates(Configuration configuration, Map<String, String> parameters) throws IOException;
	public Map<String, String> promptHttpsCertificate(Configuration configuration, Map<String, String> parameters) throws IOException;
	public Map<String, String> promptSSLCertificateFile(Configuration configuration, Map<String, String> parameters) throws IOException;
	public Map<String, String> promptSSLCertificateKeyFile(Configuration configuration, Map<String, String> parameters) throws IOException;
	
} //end interface StandalonePromptsProvider
