package oracle.spatial.georaster.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Represents the parameters required to connect to the database either
 * via a basic JDBC connection parameters or via an Oracle Wallet. 
 *
 */
public abstract class ConnectionParameters implements AutoCloseable{
	/**
	 * Connection option type
	 * BASIC - JDBC
	 * WALLET - Oracle wallet
	 */
	public static enum ConnectionType
	{
		/** JDBC */
		BASIC,  
		
		/** Oracle wallet */
		WALLET
	};
    protected String user;
    /**
     * The constructor stores the caller's array itself, so later changes to that array are seen
     * here.
     */
    protected char[] password;
    
    protected Connection conn; 
    
    /**
     * Create connection parameters.
     * 
     * @param user the user name
     * @param password the password
     */
    public ConnectionParameters(String user, char[] password)
    {
    	this.user = user;
    	this.password = password;
    }

	/**
	 * Close the connection
	 */
	@Override
	abstract public void close();
	    	
	/**
	 * Initiate connection to database
	 * @throws Exception
	 */
	abstract public Connection connect() throws Exception;
	
	/**
	 * @return a display title for this connection object
	 */	
	abstract public String getTitle();
	
	/**
	 * @return a tree node title for this connection object
	 */	
	abstract public String getTreeNodeString();
	
	/**
	 * @return get the connection string needed by GDAL
	 */
	
	abstract public String getGdalConnectionString();

	/**
	 * @return type of connection
	 */
	abstract public ConnectionType getType();
	
	/**
	 * @return user name
	 */
	public String getUser()
	{
		return user;
	}
	
	/**
	 * @return password
	 */
	public char[] getPassword()
	{
		return password;
	}
	
	/**
	 * Provides the connection
	 */
	public Connection getConnection()
	{
		return conn;
	}
    
    /**
     * Close errors are ignored so that reconnecting or shutting down never fails on them.
     */
    protected void closeConnection()
	{
		if(conn != null)
		{
			try
			{
				conn.close();
			}
			catch(Exception e)
			{}
		}		
	}

	/**
	 * BasicConnection provides the access to database via basic JDBC connection.
	 */
	public static class BasicConnection extends ConnectionParameters
	{
		private String host;
		private String serviceName;
		private int port;
		
		/** URL for the JDBC connection */
		private String url;
		
		/**
		 * Constructor
		 * 
		 * @param user user name
		 * @param password password
		 * @param host database host
		 * @param port database port
		 * @param serviceName database service name
		 */
	    public BasicConnection(String user, char[] password, String host, int port, String serviceName)
	    {
	    	super(user, password);
	
	    	this.host = host;
	    	this.port = port;
	    	this.serviceName = serviceName;
	    }
     
	    /**
	     * @return database host
	     */
        public String getHost()
        {
        	return host;
        }
        
	    /**
	     * @return database service name
	     */
        public String getServiceName()
        {
        	return serviceName;
        }
        
	    /**
	     * @return database port
	     */
        public int getPort()
        {
        	return port;
        }
 
        /**
         * Initiates a connection to the database. 
         */
        @Override
		public Connection connect() throws Exception
		{
			// Any earlier connection is closed first, so one object holds at most one open
			// connection.
			closeConnection();
			
			// This local shadows the field. The field is only assigned once an attempt has
			// succeeded.
			Connection conn = null;
			
		    try
			{
						
				//use ThinDriver method to get connection
				OracleDataSource ods = new OracleDataSource();
				ods.setDriverType("thin");

				ods.setServerName(host);
				ods.setPortNumber(port);
				ods.setDatabaseName(serviceName);
				
				ods.setUser(user);
				ods.setPassword(String.valueOf(password));
				
				conn = ods.getConnection();
		        // The recorded URL is what getGdalConnectionString later cuts at '@'.
		        url = ods.getURL();
			}
		    catch(Exception e)
		    {	
		    	//on failure, retry with an explicit connect descriptor URL
		    	url = "jdbc:oracle:thin:@" +
		                "(DESCRIPTION=" +
		                "(LOAD_BALANCE=on)" +
		                "(ADDRESS_LIST=" +
		                "(ADDRESS=(PROTOCOL=TCP)" +
		                "(HOST=" + host + ") (PORT=" + port + ")))" +
		                "(CONNECT_DATA=" +
		                "(SERVICE_NAME=" + serviceName + ")))";
						
				try {
        
		            OracleDataSource ods = new OracleDataSource();
					ods.setDriverType("thin");

					ods.setURL(url);
					
					ods.setUser(user);
					ods.setPassword(String.valueOf(password));
					
				    conn = ods.getConnection();
				    // Only the fallback path turns auto-commit off. A connection from the first
				    // path keeps the driver default.
				    conn.setAutoCommit(false);
				    url = ods.getURL();
		        }
		        catch(Exception e2)
		        {
		        	//throw the error up
		        	throw e2;
		        }
		    }
			
			this.conn = conn;
			
			return this.conn;
		}
        
		/**
		 * Close the connection.
		 */
		@Override
		public void close()
		{
			closeConnection();
		}
	    
  	    /**
	     * @return the title of the connection
	     */
        public String getTitle()
        {
        	return "(host=" + host + " port=" + port + " database=" + serviceName + " user=" + user + ")";
        }	
     	
   	    /**
	     * @return the name to use in the leaf node of the connections tree
	     */
        public String getTreeNodeString()
        {
        	return host + "::" + port + "::" + serviceName;
        }
        
   	    /**
	     * @return the connection string to use with GDAL.
	     */
        public String getGdalConnectionString()
        {
        	// Keeps the URL from '@' onward. For example, "jdbc:oracle:thin:@(DESCRIPTION=...)"
        	// with user u and password p gives "geor:u/p@(DESCRIPTION=...)". connect() must have
        	// succeeded first, or url is null and this throws NullPointerException.
        	return "geor:" + user + "/" + String.valueOf(password) + url.substring(url.indexOf('@'));
        }
        
        public ConnectionType getType()
        {
        	return ConnectionType.BASIC;
        }

	} //BasicConnection class
	
	/**
	 * Oracle wallet Connection
	 *
	 */
	public static class WalletConnection extends ConnectionParameters
	{
		private String service;
		private String walletPath;
		private Path tempWalletDir;	
		
		/** HTTPs proxy host */
		private String proxyHost;
		
		/** HTTPs Proxy port  */
		private int proxyPort;
		
		/**
		 * Create a WalletConnection for a connection made with an Oracle wallet
		 * 
		 * @param user user name
		 * @param password password
		 * @param walletPath path to wallet zip file
		 * @param service name of database service in the wallet to which to connect
		 */
		public WalletConnection(String user, char[] password, String walletPath, String service)
		{
	    	super(user, password);
	    	
	    	this.walletPath = walletPath;
	    	this.service = service;    	
		}
		
		/**
		 * Create a WalletConnection for a connection made with an Oracle wallet
		 * 
		 * @param user user name
		 * @param password password
		 * @param walletPath path to wallet zip file
		 * @param service name of database service in the wallet to which to connect
		 * @param proxyHost the https proxy host name
		 * @param proxyPort the https proxy port
		 */
		public WalletConnection(String user, char[] password, String walletPath, String service, String proxyHost, int proxyPort)
		{
	    	this(user,password,walletPath,service);

	    	this.proxyHost = proxyHost;
	    	this.proxyPort = proxyPort;
		}	
		
	    /**
	     * @return Database service
	     */
        public String getService()
        {
        	return service;
        }
        
	    /**
	     * @return wallet path
	     */
        public String getWalletPath()
        {
        	return walletPath;
        }
        
	    /**
	     * @return proxy host
	     */
        public String getProxyHost()
        {
        	return proxyHost;
        }
        
	    /**
	     * @return proxy port
	     */
        public int getProxyPort()
        {
        	return proxyPort;
        }

		/**
		 * Resolves a zip entry under destinationDir and rejects any entry whose canonical path
		 * leaves it, such as "../x". The appended separator stops a sibling such as "/tmp/abc2"
		 * from passing the prefix test for "/tmp/abc".
		 */
		private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
		    File destFile = new File(destinationDir, zipEntry.getName());

		    String destDirPath = destinationDir.getCanonicalPath();
		    String destFilePath = destFile.getCanonicalPath();

		    if (!destFilePath.startsWith(destDirPath + File.separator)) {
		        throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
		    }

		    return destFile;
		}

        /**
         * Extracts the wallet zip only on the first call and caches the directory, so later calls
         * return the same path until close(). sqlnet.ora and tnsnames.ora are rewritten instead of copied. Every
         * file is marked for deletion when the JVM exits.
         */
        public String getWalletDirectory() throws IOException
        {   
        	if(tempWalletDir == null)
        	{
	        	tempWalletDir = Files.createTempDirectory("georasterTools");
	            tempWalletDir.toFile().deleteOnExit();

	        	byte[] buffer = new byte[1024];
	        	try(ZipInputStream zis = new ZipInputStream(new FileInputStream(walletPath)))
	        	{
	        	ZipEntry zipEntry = zis.getNextEntry();
	    		while (zipEntry != null) {
	    			if("sqlnet.ora".equals(zipEntry.getName()))
	    			{
	    				File sqlnetFile = new File(tempWalletDir.toFile(), "sqlnet.ora");
	    				sqlnetFile.createNewFile();
	    				sqlnetFile.deleteOnExit();
	    				
	    				// The bundle reads key=value pairs from the current entry only. The
	    				// rewritten file follows keySet order, not the original line order.
	    				PropertyResourceBundle resource = new PropertyResourceBundle(zis);
	    				try(PrintWriter pw = new PrintWriter(sqlnetFile))
	    				{
	    		    		for(String key : resource.keySet())
	    		    		{
	    		    			if("WALLET_LOCATION".equalsIgnoreCase(key))
	    		    			{
	    		    				// WALLET_LOCATION is replaced so that it points at the
	    		    				// extracted directory, where the remaining wallet files land.
	    		    				String walletLocation = "WALLET_LOCATION = (SOURCE = (METHOD = file) (METHOD_DATA = (DIRECTORY=\"" + tempWalletDir.toString() + "\")))";
	    		    				pw.println(walletLocation);
	    		    			}
	    		    			else
	    		    			{
	    		    			  	pw.println(key + " = " + resource.getString(key));
	    		    			}
	    		    		}
	    		    		
	    		    		pw.flush();
	    				}
	    				
	    				// The entry has already been consumed and written, so the generic write
	    				// and closeEntry below are skipped.
	    				zipEntry = zis.getNextEntry(); 
	    				continue;
	    			}
	    			else if("tnsnames.ora".equals(zipEntry.getName()))
	    			{
	    				File tnsnamesFile = new File(tempWalletDir.toFile(), "tnsnames.ora");
	    				tnsnamesFile.createNewFile();
	    				tnsnamesFile.deleteOnExit();

	    				PropertyResourceBundle resource = new PropertyResourceBundle(zis);
	    				try(PrintWriter pw = new PrintWriter(tnsnamesFile))
	    				{
	    					// Only the entry for this service is written, as the single line
	    					// "service=descriptor". A service missing from the file throws
	    					// MissingResourceException.
	    					StringBuilder tnsnamesString = new StringBuilder(resource.getString(service));
	    					
	    					// The proxy is applied only with a non-empty host and a non-zero port.
	    					// An existing lowercase https_proxy= value is replaced up to the next
	    					// ')'. Otherwise a new pair is inserted just after "address=". For
	    					// example, "(address=(protocol=tcps)" becomes
	    					// "(address=(https_proxy_port=80)(https_proxy=h)(protocol=tcps)",
	    					// because the port is inserted after the host.
	    					if(proxyHost != null && !proxyHost.isEmpty() && proxyPort != 0) {
	    						//change/add placeholders in ADDRESS section
	    						int proxyHostId = tnsnamesString.indexOf("https_proxy=");
	    						if(proxyHostId != -1) {
	    							tnsnamesString.delete(proxyHostId + "https_proxy=".length(), tnsnamesString.indexOf(")", proxyHostId));
	    							tnsnamesString.insert(proxyHostId + "https_proxy=".length(), proxyHost);
	    						}
	    						else {
	    							tnsnamesString.insert(tnsnamesString.indexOf("address=") + "address=".length(), "(https_proxy=" + proxyHost + ")");
	    						}
	    						
	    						int proxyPortId = tnsnamesString.indexOf("https_proxy_port=");
	    						if(proxyPortId != -1) {
	    							tnsnamesString.delete(proxyPortId + "https_proxy_port=".length(), tnsnamesString.indexOf(")", proxyPortId));
	    							tnsnamesString.insert(proxyPortId + "https_proxy_port=".length(), proxyPort);
	    						}
	    						else {
	    							tnsnamesString.insert(tnsnamesString.indexOf("address=") + "address=".length(), "(https_proxy_port=" + proxyPort + ")");
	    						}
	    					}
		    				
		    		    	pw.println(service + "=" + tnsnamesString.toString());
	
		    		    	pw.flush();
	    				}
	    				
	    
	       				zipEntry = zis.getNextEntry(); 
	    				continue;
	    			}
	    			
	    		    // Every other entry passes the containment check in newFile before anything is
	    		    // written.
	    		    File newFile = newFile(tempWalletDir.toFile(), zipEntry);
	    		    if (zipEntry.isDirectory()) {
	    		        if (!newFile.isDirectory() && !newFile.mkdirs()) {
	    		            throw new IOException("Failed to create directory " + newFile);
	    		        }
	    		    } else {
	    		        // make sure the parent directory exists
	    		        File parent = newFile.getParentFile();
	    		        if (!parent.isDirectory() && !parent.mkdirs()) {
	    		            throw new IOException("Failed to create directory " + parent);
	    		        }
	    	
	    		        newFile.createNewFile();
	    		        newFile.deleteOnExit();
	    		        		        
	    		        // write file content
	    		        try(FileOutputStream fos = new FileOutputStream(newFile))
	    		        {
		    		        int len;
		    		        // Copies in 1024-byte chunks until the current entry is exhausted.
		    		        while ((len = zis.read(buffer)) > 0) 
		    		        {
		    		            fos.write(buffer, 0, len);
		    		        }
		    		    }
	    		    }
	    		    	    		    
	    			zis.closeEntry();
	    		    zipEntry = zis.getNextEntry();
	    		}	    	    		 
	        	}

        	}
        	
        	return tempWalletDir.toString();
        }
        
		/**
		 * This method will initiate the connection to an Oracle database.
		 * 
		 * @return the connection
		 * @throws Exception
		 */
		@Override
		public Connection connect() throws Exception
		{
			closeConnection();
			
			OracleDataSource ds = new OracleDataSource();
			String walletDirectory = getWalletDirectory();
							
			// An empty user and password means the wallet supplies the credentials. That case uses
			// the "/@" URL form and sets the wallet location property.
			if(user.isEmpty() && password.length == 0) //no user and password given
			{
				ds.setDriverType("oracle.jdbc.OracleDriver"); 
	            
	            ds.setURL("jdbc:oracle:thin:/@" + service + "?TNS_ADMIN=" + walletDirectory); 
	            
	            Properties connInfo = new Properties();
	            connInfo.put("oracle.net.wallet_location", tempWalletDir.toString());
	            
	            ds.setConnectionProperties(connInfo); 
			}
			else
			{
				ds.setURL("jdbc:oracle:thin:@" + service + "?TNS_ADMIN=" + walletDirectory); 

				ds.setUser(user);
				ds.setPassword(String.valueOf(password));
			}

			conn = ds.getConnection();
            
            return conn;
		}
		
		/**
		 * Close the connection.
		 */
		@Override
		public void close()
		{
			closeConnection();
            
			if(tempWalletDir != null)
			{
				try 
				{
					// Files are deleted as they are visited, and directories only after their
					// contents, so each directory is empty when removed. Failures are printed, not
					// thrown.
					Files.walkFileTree(tempWalletDir, new SimpleFileVisitor<Path>() 
					{
				       @Override
					   public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException 
				       {
				           Files.delete(dir);
				           return FileVisitResult.CONTINUE;
				       }
	
				       @Override
					   public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException 
				       {
				           Files.delete(file);
				           return FileVisitResult.CONTINUE;
				       }
				    });
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				tempWalletDir = null;
			}
		}
		
  	    /**
	     * @return the title of the connection
	     */
        public String getTitle()
        {
        	// Only the wallet file name is shown, not its full path.
        	return Paths.get(walletPath).getFileName().toString() + "::" + service;
        }

 	    /**
	     * @return the name to use in the leaf node of the connections tree
	     */
        public String getTreeNodeString()
        {
        	return Paths.get(walletPath).getFileName().toString() + "::" + service;
        }
              
   	    /**
	     * @return the connection string to use with GDAL.
	     */
        public String getGdalConnectionString()
        {
        	// There is no host in this string; the service alias is resolved through the wallet's
        	// tnsnames.ora.
        	return "geor:" + user + "/" + String.valueOf(password) + "@" + service;
        }
        
        public ConnectionType getType()
        {
        	return ConnectionType.WALLET;
        }
        
	} //WalletConnection class
}
