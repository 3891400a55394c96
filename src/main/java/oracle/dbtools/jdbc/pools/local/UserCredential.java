/*
 * Binds one user name to a credentials file under a configuration folder and, through a
 * file-backed realm, adds, shows, removes or lists users with their roles. Adding reads roles from
 * a comma-separated string or an array and prompts the console for a password. It trims roles and
 * drops blank ones, creates the user, then makes sure a global settings file and a sibling
 * databases folder exist. Showing, removing and listing first require the credentials file to
 * exist and throw a not-found exception otherwise. The display methods print an aligned two-column
 * table of names and roles to the print output, and each operation opens the realm afresh through
 * realm().
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.common.credentials.FileCredentialsStore;
import oracle.dbtools.common.credentials.Realm;
import oracle.dbtools.common.credentials.User;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Manages users, passwords and roles in a file based credential store.
 */
public class UserCredential
{
    private final Log log;
    private final PrintTrait out;
    private final String name;
    private final Path credentials;
    private static final String GLOBAL_FOLDER = "global/";
    private static final String CREDENTIALS = GLOBAL_FOLDER + "credentials";
    private static final String GLOBAL_CONF_FILE = "settings.xml";

    private UserCredential(Log log, PrintTrait out, Path configPath, String name)
    {
        this.log = log;
        this.out = out;
        this.name = name;
        
        // The credentials file is configPath/global/credentials, so a config folder "conf" gives
        // "conf/global/credentials"; if the builder's path was never set, configPath is null and
        // this resolve throws NullPointerException.
        credentials = configPath.resolve(CREDENTIALS);
    }

    /**
     * Add a user to the user credential store  
     * @param console
     * @throws IOException
     */
    public void addUser(CommandConsole console, String usrRoles) throws IOException
    {
      
        // A string with no comma becomes a one-element array, even when empty; "admin, dev" splits
        // into "admin" and " dev", and createUser trims them later.
        String[] roles = (usrRoles.contains(",")) ? usrRoles.split(",") : new String[] {usrRoles};
       
        Translatable prompt = JDBCPoolMessages.from("USER_PASSWORD_PROMPT", name);
         
        @SuppressWarnings("unchecked")
        CommandPrompt<char[]> passwordPrompt = CommandPrompt.storedPassword(name, prompt);
        
        // The prompted value's content is handed straight to createUser, which rejects a null
        // secret with an IOException.
        @SuppressWarnings("unchecked")
        CommandPromptValue<char[]> password = console.get(passwordPrompt);

        createUser(password.get(), roles);   
    }
    
    /**
     * Add a user to the user credential store  
     * @param secret
     * @param roles
     * @throws IOException
     */
    public void createUser(char[] secret, String[] roles) throws IOException
    {
        // Both null checks run before the realm is touched, so invalid input writes nothing.
        if (secret == null) {
            throw new IOException(JDBCPoolMessages.format("USER_PASSWORD_MISSING", name));  
        }

        if (roles == null) {
            throw new IOException(JDBCPoolMessages.format("USER_ROLES_INVALID", name)); 
        }
        
        List<String> validRoles = new ArrayList<>();
        for (int i = 0; i < roles.length; i++)
        {
            // A role is kept only if it is non-null, non-empty and not whitespace only, and the
            // trimmed value is stored; {"admin", " ", null, " sql "} yields {"admin", "sql"}.
            if (!NullOrEmpty.nullOrEmpty(roles[i]) && roles[i].trim().length() > 0) {
                validRoles.add(roles[i].trim());
            }
        }
        
        // If every role was blank, this throws the same invalid-roles error as a null array.
        if (validRoles.size() > 0) {
            String[] usrRoles = validRoles.stream().toArray(String[]::new);
            Realm realm = realm();   
            realm.createUser(name, secret, usrRoles);

            // The global settings file and databases folder are checked only after the realm has
            // created the user.
            checkConfiguration();
            log.info(JDBCPoolMessages.format("USER_CREATED", name, credentials.toString()));
        } else {
            throw new IOException(JDBCPoolMessages.format("USER_ROLES_INVALID", name)); 
        }
    }
 
    /**
     * Print details of the user
     * @throws IOException 
     */
    public void getUser() throws IOException
    {
        // Unlike createUser, this read path requires the credentials file to exist already.
        if (fileExist(credentials)) {
            Realm realm = realm();

            User user = realm.user(name);
            
            if (user != null) {
                displayUserInfo(user);
            } else {
               throw new IOException(JDBCPoolMessages.format("USER_DOES_NOT_EXIST", name, credentials.toString())); 
            }
            
        } else {
            // The action word "get" and the user name go into the not-found exception; removeUser
            // passes "delete" and listUsers passes "list" with an empty name.
            throw new CredentialsNotFoundException("get", name, credentials);
        }    
    }
    
    
    /**
     * Remove user from the user credential store
     * @throws IOException 
     */
    public void removeUser() throws IOException
    { 
        if (fileExist(credentials)) {
            Realm realm = realm();
            
            // The realm reports false when no such user exists, and that becomes a does-not-exist
            // IOException.
            boolean isRemoved = realm.removeUser(name);
            
            if (isRemoved) {
                log.info(JDBCPoolMessages.format("USER_REMOVED", name));
            } else {
               throw new IOException(JDBCPoolMessages.format("USER_DOES_NOT_EXIST", name, credentials.toString())); 
            }    
        } else {
            throw new CredentialsNotFoundException("delete", name, credentials);
        }
    }
    
    
    /**
     * List all the users in the user credential store
     * @throws IOException 
     */
    public void listUsers() throws IOException
    { 
        if (fileExist(credentials)) {
            Realm realm = realm();
            
            Map<String, String[]> users = realm.users();
            
            // A null or empty user map is reported as an error rather than printed as an empty
            // table.
            if (users != null && users.size() > 0) {
                displayMultipleUsersInfo(users);
            } else {
               throw new IOException(JDBCPoolMessages.format("USERS_DO_NOT_EXIST", credentials.toString())); 
            }    
        } else {
            throw new CredentialsNotFoundException("list", "", credentials);
        }
    }

    
    private void displayUserInfo(User user) throws IOException 
    {
        // Roles are joined with ", ", and the column widths below come from this single user's
        // name and role string.
        String roles = roles(user.getRoles());
        
        String header = getHeader(user.getName().length(), roles.length());
        String fmt = getFormat(user.getName().length(), roles.length());
        
        String userInfo = String.format(fmt, user.getName(), roles);
        
        StringBuilder sb = new StringBuilder();
        String userRoles = sb.append(header).append(userInfo).toString();
        
        out.append(userRoles);
    }
    private void displayMultipleUsersInfo(Map<String, String[]> users) throws IOException 
    {
        // Column widths start at 4 and 5 and grow to the longest name and the longest joined role
        // string across all users.
        int maxUserLen = 4;
        int maxRolesLen = 5;
        
        // The TreeMap sorts rows by name in natural string order, whatever order the realm's map
        // uses.
        Map<String, String> usersMap  = new TreeMap<>();

        for (String name : users.keySet())
        {
            int nameLen = name.length();
             
            if (nameLen > maxUserLen) 
                maxUserLen = nameLen; 
            
            String[] usrRoles = users.get(name);
            String roles = roles(usrRoles);
            int rolesLen = roles.length();
            
            if (rolesLen > maxRolesLen) 
                maxRolesLen = rolesLen; 
            
            usersMap.put(name, roles);
        }
        
        StringBuilder sb = new StringBuilder();
        String header = getHeader(maxUserLen, maxRolesLen);
        sb.append(header);
        
        String fmt = getFormat(maxUserLen, maxRolesLen);
        
        for (String name : usersMap.keySet())
        {
            String roles = usersMap.get(name);
            String userInfo = String.format(fmt, name, roles);
            sb.append(userInfo);
        }
        out.append(sb.toString());
    }
    
   
    /**
     * Get header for user and roles
     * @param col1Len
     * @param col2Len
     * @return
     * @throws IOException
     */
    private String getHeader(int col1Len, int col2Len) throws IOException    
    {
        // Left-justifying "-" to the column width and then turning the padding spaces into dashes
        // gives a run of dashes; width 4 gives "----".
        String col1Divider = String.format("%-" + String.valueOf(col1Len) + "s", "-").replace(" ", "-");        
        String col2Divider = String.format("%-" + String.valueOf(col2Len) + "s", "-").replace(" ", "-");
        
        // Column one is padded to its length plus 3, and a literal space follows, so with widths 4
        // and 5 the format is "%-7s %-5s%n".
        String fmt = "%-" + String.valueOf(col1Len + SPACES_3) + "s " + "%-" + String.valueOf(col2Len) + "s%n";
        
        String header = String.format(fmt, JDBCPoolMessages.get("USER_HEADER"), JDBCPoolMessages.get("USER_ROLES_HEADER"));
        String divider = String.format(fmt, col1Divider, col2Divider);      
        
        StringBuilder sb = new StringBuilder();
        // A blank line is put before the header row and the divider row.
        return sb.append("\n").append(header).append(divider).toString();  
    }
    
    /**
     * Get display format for user and roles
     * @param col1Len
     * @param col2Len
     * @return
     */
    private String getFormat(int col1Len, int col2Len)  
    {
        // Widths are floored at 4 and 5; lengths 3 and 8 give "%-7s %-8s%n".
        int col1 = (col1Len > 4) ? col1Len : 4;
        int col2 = (col2Len > 5) ? col2Len : 5;
        String fmt = "%-" + String.valueOf(col1 + SPACES_3) + "s " + "%-" + String.valueOf(col2) + "s%n";
        return fmt;
    }
    
    /**
     * A null or empty array yields ""; {"a", "b"} yields "a, b".
     */
    private String roles(String[] allRoles) 
    {
        String roles = "";
        
        if (allRoles != null && allRoles.length > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < allRoles.length; i++)
            {
                if (i == 0) {
                    sb.append(allRoles[i]);
                } else {
                    sb.append(", ").append(allRoles[i]);
                }
            }
            roles = sb.toString();
        }
        return roles;
    }
    
    private boolean fileExist(Path path) throws IOException  
    {
        // Files.exists also returns false when existence cannot be determined.
        if (Files.exists(path)) {
            return true;
        } else {
            return false;
        }
    }

    private void checkConfiguration() throws IOException
    {
        Path globalFolder = credentials.getParent();
        // settings.xml sits beside the credentials file in the global folder, and it is written,
        // from an empty ConfigurationMap, only when absent, so existing settings are left as they
        // are.
        Path globalFile = globalFolder.resolve(GLOBAL_CONF_FILE);
        
        if (!oracle.dbtools.common.util.Files.exists(globalFile)) {
           
            ConfigurationMap conf = ConfigurationMap.empty();
                   
            write(conf, globalFile);
        }       
        
        // The databases folder is a sibling of the global folder under the configuration root, for
        // example conf/databases.
        Path databasesFolder = credentials.getParent().getParent().resolve("databases");
        
        if (!oracle.dbtools.common.util.Files.exists(databasesFolder)) {
            oracle.dbtools.common.util.Files.mkdirs(databasesFolder);
        }   
    }   
    
    private void write(ConfigurationMap settings, Path path) throws IOException
    {
        // Try-with-resources closes both streams even when the copy fails.
        try (
          OutputStream out = oracle.dbtools.common.util.Files.outputStream(path);
          InputStream in = settings.asInputStream();
        ) {
          IOStreamsProvider.getInstance().copy(in, out);
        }
    }
      
    private Realm realm()
    {
        // The realm is named from the product name plus " Manager" and is opened again on every
        // call, with nothing cached between operations.
        return FileCredentialsStore.realm(ORDS_REALM, credentials);
    }
      
    private static final String ORDS_REALM = Version.INSTANCE.getProductName() + " Manager";
    private static final int SPACES_3 = 3;
    
    public static Builder builder(Log log, PrintTrait out)
    {
        return new Builder(log, out);
    }
    
    
    /**
     * The builder collects a name and a configuration path; both start null until their setters
     * are called.
     */
    static class Builder
    {
        final Log log;
        final PrintTrait out;

        String name;
        Path path;

        Builder(Log log, PrintTrait out)
        {
            this.log = log;
            this.out = out;
        }

        UserCredential build()
        {
            // Each call creates a new instance from the name and path most recently set.
            return new UserCredential(log, out, path, name); 
        }
        
        Builder name(String name)
        {
            this.name = name;
            return this;
        }
        
        Builder path(Path path)
        {
            this.path = path;
            return this;
        }
    }
}
