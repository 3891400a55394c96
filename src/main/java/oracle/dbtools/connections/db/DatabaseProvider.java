/*
 * Holds a named set of connection properties, each stored as a String or as a char[] credential,
 * and opens JDBC connections through a ConnectionCreator found by the "subtype" property. Creators
 * live in a static registry keyed by subtype, as ready instances or as lazy Callable factories,
 * and most internal lookups fall back to the default creator when none matches. The creator
 * decides which properties are kept as credentials, which are saved or encrypted when getReference
 * builds a persistable reference, and whether getConnection hands off to the registered password
 * prompter. Instances come only from Builder, and a static helper searches several class loaders
 * for a driver class.
 */
package oracle.dbtools.connections.db;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.dbtools.connections.ConnectionConstants;
import oracle.dbtools.connections.ConnectionReference;
import oracle.dbtools.connections.ConnectionReferenceable;
import oracle.dbtools.connections.PathReferencePair;
import oracle.dbtools.connections.ReferencePair;
import oracle.dbtools.connections.StringReferencePair;
import oracle.dbtools.connections.security.ReferenceWorker;

/**
 * <p>
 * 
 * A {@code DataSource} that allows extensibility by allowing subclasses
 * of {@code ConnectionCreator} to be registered via the {@code subtype}
 * property.
 * 
 *
 */
public class DatabaseProvider implements ConnectionReferenceable, DataSource, ConnectionConstants {

	/**
	 * Used by getClassLoader to reach the class loader that loaded this class.
	 */
	static final Class PROVIDER_CLASS = DatabaseProvider.class;
	static final String PROVIDER_CLASSNAME = PROVIDER_CLASS.getName();
	
	/**
	 * Names of well-known properties; the value under SUBTYPE_CLASS_REFTYPE selects the registered
	 * ConnectionCreator.
	 */
	public static final String SUBTYPE_CLASS_REFTYPE = "subtype";
	public static final String CUSTOM_URL_CLASS_REFTYPE = "customUrl";
	public static final String DRIVER_CLASS_REFTYPE = "driver";
	public static final String ROLE_CLASS_REFTYPE = "role";
	public static final String SID_CLASS_REFTYPE = "sid";
	public static final String DSN_CLASS_REFTYPE = "dataSourceName";
    @Deprecated
	public static final String INSTANCE_CLASS_REFTYPE = "instanceName";
	public static final String PARAMETERS_CLASS_REFTYPE = "parameters";
	public static final String SERVICENAME_CLASS_REFTYPE = "serviceName";
	
	public static final String SAVE_PASSWORD_CLASS_REFTYPE = "SavePassword";
	@Deprecated
	public static final String DEPLOY_PASSWORD_CLASS_REFTYPE = "DeployPassword";
    @Deprecated
	public static final String ALL_SCHEMAS_REFTYPE = "allSchemas";
	
    /**
     * Create a {@code DatabaseProvider} from the properties.  Properties whose
     * name is {@link #SUBTYPE_CLASS_REFTYPE} should specify the
     * {@link ConnectionCreator} that creates Connections for this type of data
     * source.
     * @param props the properties to use to construct the object
     * @return {@code DatabaseProvider} object
     */
    public static DatabaseProvider createFromProperties(Properties props) {
        // use the default builder to load the properties
        Builder builder = builder(null);
        // before setting properties, get the creator so that it can
        // decide if a particular property should be encrypted or not
        String subtype = props.getProperty(SUBTYPE_CLASS_REFTYPE);
        // With useDefault set, a null or unregistered subtype falls back to the default creator,
        // which then decides which names become credentials.
        ConnectionCreator cc = getCreatorImpl(subtype, true);
        for (Map.Entry<?,?> entry : props.entrySet()) {
            Object key = entry.getKey();
            if (key instanceof String) {
                Object val = entry.getValue();
                String propName = (String)key;
                // Non-String keys and null values are skipped; a String value becomes a credential
                // only when the creator says to encrypt that name, e.g. a "password" entry for a
                // creator that encrypts it.
                if (val instanceof char[]) {
                    // set the credential using the character array
                    builder.credential(propName, (char[])val);
                } else if (val != null) {
                    String s = String.valueOf(val);
                    if (cc.shouldEncrypt(propName)) {
                        // set the credential using the string value
                        builder.credential(propName, s.toCharArray());
                    } else {
                        builder.property(propName, s);
                    }
                }
            }
        }
        // build applies the plain properties first and the credentials second.
        return builder.build();
    }
    
    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static Builder builder(String name, DatabaseProvider copy) {
        // The copy keeps the worker and name-independent values but takes the new name.
        Builder builder = new Builder(name);
        
        // set the reference worker
        builder.worker(copy.getReferenceWorker());
        String subtype = copy.getProperty(SUBTYPE_CLASS_REFTYPE);
        ConnectionCreator cc = getCreatorImpl(subtype, true);
        // Reads the copy's map directly, so each char[] credential is handed to the new builder as
        // the same array object, not a copy.
        for (Map.Entry<?,?> entry : copy.m_properties.entrySet()) {
            Object key = entry.getKey();
            if (key instanceof String) {
                Object val = entry.getValue();
                String propName = (String)key;
                if (val instanceof char[]) {
                    // set the credential using the character array
                    builder.credential(propName, (char[])val);
                } else if (val != null) {
                    // set the property using the value
                    String s = String.valueOf(val);
                    if (cc.shouldEncrypt(propName)) {
                        // set the credential using the string value
                        builder.credential(propName, s.toCharArray());
                    } else {
                        builder.property(propName, s);
                    }
                }
            }
        }
        
        return builder;
    }
    
    /**
     * Collects properties and credentials in two maps keyed by name, so a repeated key replaces
     * the earlier value; nothing reaches a provider until build is called.
     */
    public static class Builder {
        
        private final String name;
        private ReferenceWorker worker;
        private final Map<String,String> props = new HashMap<>();
        private final Map<String,char[]> creds = new HashMap<>();

        public Builder(String name) {
            this.name = name;
        }
        
        public Builder worker(ReferenceWorker worker) {
            this.worker = worker;
            return this;
        }
        
        public Builder property(String key, String value) {
            this.props.put(key,value);
            return this;
        }
        
        public Builder credential(String key, char[] value) {
            this.creds.put(key,value);
            return this;
        }
        
        /**
         * Each call makes a new provider. Properties go through setProperty, which may still store
         * one as a credential, using the creator for whatever subtype is stored at that moment; a
         * key present in both maps ends as the credential because that loop runs second.
         */
        public DatabaseProvider build() {
            DatabaseProvider provider = new DatabaseProvider(name);
            provider.setReferenceWorker(this.worker);
            
            for (Map.Entry<String,String> e : this.props.entrySet()) {
                provider.setProperty(e.getKey(), e.getValue());
            }
            
            for (Map.Entry<String,char[]> e : this.creds.entrySet()) {
                provider.setCredential(e.getKey(), e.getValue());
            }
            
            return provider;
        }
    }
    
	/**
	 * Values are String or char[]. ConcurrentHashMap rejects null keys and values, which is why
	 * the setters remove an entry instead of storing null.
	 */
	private final Map<String,Object> m_properties = new ConcurrentHashMap<>();
	private final String m_name;
	// May be null.  If null the default ReferenceWorker from
	// DatabaseProviderHelper will be used
    private ReferenceWorker m_worker;
	/**
	 * Log writer and login timeout are only stored and returned; nothing in this class reads them
	 * otherwise.
	 */
	private PrintWriter m_pw;
	private int m_timeout;

	private DatabaseProvider(String name) {
		m_name = name;
	}
	
    void setReferenceWorker(ReferenceWorker worker) {
        m_worker = worker;
    }
	
	public String getName() {
		return m_name;
	}
	
	/**
	 * <p>
	 * 
	 * Builds a reference holding the properties that should be saved.
	 * Credentials are encrypted by the reference worker; unsaved credentials
	 * are handed to the password prompter for caching.
	 *
	 */
	@Override
	public ConnectionReference getReference() {
		// Creator for the current subtype, or the default one; the worker may still be null if the
		// helper has no default.
		ConnectionCreator cc = getCreatorImpl(this, true);
		ReferenceWorker annWorker = m_worker == null ? DatabaseProviderHelper.getDefaultWorker() : m_worker;
		// The reference is built from the raw values of our properties,
		// typed with this class's name.
		ConnectionReference.ReferenceBuilder builder = new ConnectionReference.ReferenceBuilder(DatabaseProvider.class.getName());
		boolean cacheWithPrompter = false;
		for (Map.Entry<String, Object> entry : m_properties.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			// A value is treated as secret when it is stored as char[], or when the creator asks
			// for the name to be encrypted even though it is a String.
			boolean isCharArr = value instanceof char[];
			boolean enc = isCharArr || cc.shouldEncrypt(name);
			boolean save = cc.shouldSave(name, this);
			if (!isCharArr && !(value instanceof String)) {
                getLogger().warning(m_name+": invalid value for property "+name);
				continue;
			}

			// Saved secrets go through the worker, saved path names become URI pairs, and other
			// saved values become plain string pairs; an unsaved secret adds nothing to the
			// reference but marks that the prompter should cache it.
			if (save) {
				if (enc) {
					char[] pwd = isCharArr ? (char[])value : ((String) value).toCharArray();
					ReferencePair<?> addr;
					if (annWorker == null) {
					    // without a worker, just create a plain reference pair with no value
					    addr = new StringReferencePair(name, null);
					} else {
					    // let the worker create the encrypted reference pair
                        addr = annWorker.encrypt(name, pwd, m_name);
					}
					
					// A null result from the worker drops just this entry from the reference,
					// logged at info level.
					if (addr == null) {
                        getLogger().info(DBAdapterBundle.format("ERROR_NO_ENCRYPTION", name));
						continue;
					}
					builder.addValue(addr);
				} else if (cc.isPath(name)) {
					// A value that is not valid URI syntax is left out with a warning; the
					// remaining properties are still processed.
					try {
						URI path = new URI((String)value);
						builder.addValue(new PathReferencePair(name, path));
					} catch (URISyntaxException e) {
                        getLogger().warning("Invalid path value for property "+name+"("+value+")");
					}
				} else {
					builder.addValue(new StringReferencePair(name, (String)value));
				}
			} else if (enc && value != null) {
				cacheWithPrompter = true;
			}
		}
		// The prompter is asked at most once per call, after all entries are handled, and only if
		// one is registered.
		if (cacheWithPrompter) {
		    // if there is a password prompter, try to cache the password
			PasswordPrompter pp = DatabaseProviderHelper.getPasswordPrompter();
			if (pp != null)
				pp.cache(this);
		}
		return builder.build();
	}
	
	private ReferenceWorker getReferenceWorker() {
	    return m_worker;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// getProperties gives a fresh Properties, with credentials turned into Strings.
		return getConnection(getProperties());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// Overrides "user" and "password" only in this copy; the stored properties are unchanged,
		// and a null argument makes Properties.setProperty throw NullPointerException.
		Properties props = getProperties();
		props.setProperty("user", username);
		props.setProperty("password", password);
		return getConnection(props);
	}
	
	private Connection getConnection(Properties props) throws SQLException {
	    ConnectionCreator creator = getCreatorImpl(this, true);
	    // When the creator wants a password and a prompter exists, the prompter produces the
	    // connection and the passed props, including any username and password given to the
	    // two-argument call, are not used here.
	    if (creator.shouldPromptForPassword(props)) {
	        PasswordPrompter pp = DatabaseProviderHelper.getPasswordPrompter();
	        if (pp != null) {
	            return pp.promptForPassword(this);
	        }
	    }
        // Reached with no prompter as well, so the creator gets the props even when it asked for a
        // password.
        return creator.getConnection(props);
	}

	@Override
	public PrintWriter getLogWriter() {
		return m_pw;
	}

	@Override
	public void setLogWriter(PrintWriter out) {
		m_pw = out;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return m_timeout;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		m_timeout = seconds;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

    @Override
    public Logger getParentLogger() {
        return getLogger();
    }
    
    /**
     * Unlike getConnection, these use getCreator, which throws SQLException for a missing or
     * unregistered subtype instead of using the default creator.
     */
    public String getConnectionURL() throws SQLException {
        return getCreator(this).getConnectionURL(getProperties());
    }
    
    public Properties getJDBCProperties() throws SQLException {
        return getCreator(this).getJDBCProperties(getProperties());
    }
    
    public String getDriverClassName() throws SQLException {
        return getCreator(this).getDriverClassName(getProperties());
    }
    
    /**
     * Indicate whether or not the specified object will prompt for credentials
     * in response to a call to {@code getConnection()}.  While credentials may
     * have been provided, it is possible for objects to require them again.
     * @return {@code true} if credentials will be requested, {@code false} otherwise 
     */
    public boolean shouldPromptForCredentials() {
        // With useDefault false, a missing or unknown subtype answers false rather than asking the
        // default creator.
        ConnectionCreator creator = getCreatorImpl(this, false);
        return creator != null && creator.shouldPromptForPassword(getProperties());
    }

    public String getProperty(String name) {
        Object val = m_properties.get(name);
        String retval;
        // Each call builds a new String from a char[] credential; a missing name gives null.
        if (val instanceof char[]) {
            retval = new String((char[])val);
        } else if (val instanceof String) {
            retval = (String)val;
        } else {
            retval = null;
        }
        return retval;
    }
    
    public Properties getProperties() {
        Properties retval = new Properties();
        for (String prop : m_properties.keySet()) {
            String value = getProperty(prop);
            if (value != null) {
                retval.setProperty(prop, value);
            }
        }
        return retval;
    }
    
    /**
     * A null value removes the entry. Otherwise the creator is chosen from the subtype stored
     * before this call, so when "subtype" itself is being set, the old subtype's creator (or the
     * default) decides whether to encrypt it.
     */
    public void setProperty(String name, String value) {
        if (value == null) {
            m_properties.remove(name);
        } else {
            ConnectionCreator cc = getCreatorImpl(this, true);
            setPropertyImpl(name, value, cc);
        }
    }
    
    private void setPropertyImpl(String name, String value, ConnectionCreator cc) {
        if (cc.shouldEncrypt(name)) {
            setCredential(name, value.toCharArray());
        } else {
            m_properties.put(name, value);
        }
    }
    
    /**
     * Stores the given array itself; later changes to that array show through this provider.
     */
    public void setCredential(String name, char[] value) {
        if (value == null) {
            m_properties.remove(name);
        } else {
            m_properties.put(name, value);
        }
    }
    
    public void disconnect() {
        // let the registered PasswordPrompter clear the cached credentials
        PasswordPrompter pp = DatabaseProviderHelper.getPasswordPrompter();
        if (pp != null) {
            pp.disconnect(this);
        }
    }
    
    @Override
    public int hashCode() {
        // Sums key hash XOR value hash, so the result does not depend on iteration order, and
        // char[] values hash by content to match equals; the name is left out, which keeps equal
        // providers hashing equally.
        int h = 0;
        for (Map.Entry<String, Object> e : m_properties.entrySet()) {
            Object v = e.getValue();
            h += e.getKey().hashCode() ^ (v instanceof char[] ? Arrays.hashCode((char[])v) : v.hashCode());
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DatabaseProvider && equalsImpl((DatabaseProvider)obj);
    }
    
    private boolean equalsImpl(DatabaseProvider prov) {
        return areEqual(m_name, prov.m_name) && areEqual(m_properties,prov.m_properties);
    }
    
    /* Checks if the objects hold the same values */
    private static boolean areEqual(Object o1, Object o2) {
        boolean retval;
        if (o1 == o2) {
            retval = true;
        } else if (o1 == null || o2 == null) {
            retval = false;
        } else if (o1 instanceof Map && o2 instanceof Map) {
            boolean mapsAreEqual = true;
            Map<?, ?> map1 = (Map<?, ?>)o1, map2 = (Map<?, ?>)o2;
            Set<Object> allKeys = new HashSet<Object>();
            allKeys.addAll(map1.keySet());
            allKeys.addAll(map2.keySet());
            for (Object key : allKeys) {
                Object val1 = map1.get(key);
                Object val2 = map2.get(key);
                if (!areEqual(val1, val2)) {
                    mapsAreEqual = false;
                    break;
                }
            }
            retval = mapsAreEqual;
        } else if (o1 instanceof char[] && o2 instanceof char[]){
            retval = Arrays.equals((char[])o1, (char[])o2);
        } else {
            retval = o1.equals(o2);
        }
        return retval;
    }
    
    /**
     * Returns the first loader that can load driverClass, trying in turn the registered factory,
     * the creator's loader, the thread context loader, this class's loader (skipped when it is the
     * creator's) and the system loader; null if none can.
     */
    static ClassLoader getClassLoader(String driverClass, ClassLoader creatorClassLoader) {
        ClassLoader cl = null;
        if (s_clFactory != null) {
            cl = s_clFactory.getClassLoader(driverClass);
        }
        if (cl == null && creatorClassLoader != null) {
            cl = tryLoad(creatorClassLoader, driverClass);
        }
        if (cl == null) {
            cl = tryLoad(Thread.currentThread().getContextClassLoader(), driverClass);
        }
        ClassLoader ourClassLoader = DatabaseProvider.PROVIDER_CLASS.getClassLoader();
        if (cl == null && creatorClassLoader != ourClassLoader) {
            cl = tryLoad(ourClassLoader, driverClass);
        }
        if (cl == null) {
            cl = tryLoad(ClassLoader.getSystemClassLoader(), driverClass);
        }
        return cl;
    }

    /**
     * A null loader or ClassNotFoundException gives null; other errors from loadClass are not
     * caught here.
     */
    private static ClassLoader tryLoad(ClassLoader l, String name) {
        if (l == null) {
            return null;
        }
        try {
            l.loadClass(name);
            return l;
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }
    
    /**
     * Set the factory that is asked first for the ClassLoader of a driver class.
     * @param factory
     */
    public static void setClassLoaderFactory(DatabaseProviderClassLoaderFactory factory) {
        s_clFactory = factory;
    }
    
    /**
     * Shared by every provider; while null, getClassLoader skips the factory step.
     */
    private static DatabaseProviderClassLoaderFactory s_clFactory;
	
	/**
	 * Values are either ConnectionCreator instances or Callable factories for them; lookup ignores
	 * any other kind.
	 */
	private static Map<String,Object> s_creators = new ConcurrentHashMap<>();
	
	/**
	 * Throws for a null or unregistered subtype, as well as for a factory that fails.
	 */
	public static ConnectionCreator getCreator(String subtype) throws SQLException {
	    ConnectionCreator retval = getCreatorImpl(subtype, false);
	    if (retval == null) {
	        throw new SQLException(DBAdapterBundle.format("ERROR_INVALID_SUBTYPE", subtype));
	    }
	    return retval;
	}
	
	public static ConnectionCreator getCreator(DatabaseProvider dp) throws SQLException {
	    return getCreator(dp.getProperty(DatabaseProvider.SUBTYPE_CLASS_REFTYPE));
	}
	
	// falls back to the default creator if none is found and useDefault is set
	private static ConnectionCreator getCreatorImpl(DatabaseProvider dp, boolean useDefault) {
        // Reads the subtype property, which may be absent and then gives null here.
        return getCreatorImpl(dp.getProperty(DatabaseProvider.SUBTYPE_CLASS_REFTYPE), useDefault);
    }
	
	private static ConnectionCreator getCreatorImpl(String subtype, boolean useDefault) {
	    ConnectionCreator retval = null;
        if (subtype != null) {
            Object obj = s_creators.get(subtype);
            if (obj instanceof ConnectionCreator) {
                // if the object is already a connection creator instance,
                // save that as the result
                retval = (ConnectionCreator)obj;
            } else if (obj instanceof Callable<?>) {
                // if the object creates lazy ConnectionCreator instances,
                // use that factory to create it
                try {
                    // The factory runs on every lookup and its result is not stored back, so each
                    // lookup may get a new creator; an exception or a result that is not a
                    // ConnectionCreator is logged as SEVERE and treated as not found.
                    retval = (ConnectionCreator)((Callable<?>)obj).call();
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, subtype, e);
                }
            }
        }

        if (retval == null && useDefault) {
            retval = DefaultConnectionCreator.getInstance();
        }
	    
	    return retval;
	}
	
	/**
	 * Both register methods lock on the class; passing null removes the subtype's entry.
	 */
	public static synchronized void registerConnectionCreator(String subtype, ConnectionCreator creator) {
	    registerCCImpl(subtype, creator);
	}
	
	public static synchronized void registerLazyConnectionCreator(String subtype, Callable<ConnectionCreator> creator) {
	    registerCCImpl(subtype, creator);
	}
	
	/**
	 * Registering the same subtype again replaces the old entry, and replacing or removing one
	 * logs at fine level.
	 */
	private static void registerCCImpl(String subtype, Object obj) {
	    Object removed;
        if (obj == null) {
	        removed = s_creators.remove(subtype);
	    } else {
	        removed = s_creators.put(subtype, obj);
	    }
	    
	    if (removed != null) {
	        getLogger().fine("DB Adapter warning: Replacing connection creator "+
                " for subtype "+subtype);
	    }
	}
	
	/**
	 * All logging goes to the logger supplied by DatabaseProviderHelper.
	 */
	private static Logger getLogger() {
		return DatabaseProviderHelper.getLogger();
	}

}
