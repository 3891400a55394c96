/*
 * Prints a table of connection pool settings for one pool or for the global configuration, giving
 * each setting's name, value and where the value came from. list() gathers settings in layers:
 * pool-specific first, then global, then system properties and built-in defaults when defaults are
 * requested. Each later layer skips names already gathered, so a setting shows the value and
 * source of the most specific place it is set. Each gathering step returns name-keyed rows of
 * {name, value, source} plus one extra row, keyed by the layer's id, that carries its widest
 * column lengths as strings. list() drops that extra row, keeps a running maximum of the widths,
 * and formatListing renders the rows in sorted, fixed-width columns.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Holds only the inputs given by Builder; list() keeps its working data in locals, so no state
 * carries over between calls.
 */
public class ListSettings {
    private final Log log;
    private final PrintTrait out;
    private final LocalPoolLocator locator;       // may be for global or a specific pool
    /**
     * Known setting definitions keyed by name. A configured property is listed only if it has an
     * entry here with a description, and this map also supplies the default values.
     */
    private final Map<String, ConfigurationSetting> settings;
    /**
     * Consulted only when the locator is not a pool folder, to tell a missing pool folder apart
     * from one that holds no settings.
     */
    private final Path poolFolder;
    /**
     * When true, system properties and built-in defaults are added for names not set in the pool
     * or global configuration.
     */
    private final boolean includeDefaults;
    private final static String CONF_USE_WALLET = "conf.use.wallet";
    private final static String NEW_LINE = "\n";
    private final static String SECRET_VALUE_MASK = "******";
    /**
     * In the global layer, a property with no setting definition is masked when its name contains
     * this text.
     */
    private final static String SPECIAL_GLOBAL_PASSWD = "|db.password";
    
    /**
     * These ids choose the source label in getSource, and each one also keys the extra row that a
     * gathering method adds to carry its column widths.
     */
    private final static String POOL_ID = "1";
    private final static String GLOBAL_ID = "2";
    private final static String DEFAULT_ID = "3";
    private final static String SYSTEM_ID = "4";
    
    /**
     * Starting widths of the three columns, so no column is narrower than these even when every
     * entry is shorter.
     */
    private final static int SETTING_LABEL_LEN = 7;     // Setting column display label len 
    private final static int SOURCE_LABEL_LEN = 6;      // Source column display label len
    private final static int VALUE_LABEL_LEN = 5;       // Value column display label len
     
    private final static int NAME_NDX = 0;              // index to the setting name
    private final static int VALUE_NDX = 1;             // index to the setting value
    private final static int SOURCE_NDX = 2;            // index to the setting source 
    /**
     * Values longer than this are wrapped by splitLine, and the Value column is capped at this
     * width in getHeader and getFormat.
     */
    private final static int MAX_VALUE_LENGTH = 50;     // length of the value column
    
    public ListSettings(Log log, PrintTrait out, LocalPoolLocator locator, Map<String, ConfigurationSetting> settings,
                        Path poolFolder, boolean includeDefaults) {
        this.log = log;
        this.out = out;
        this.locator = locator;
        this.settings = settings;
        this.poolFolder = poolFolder;
        this.includeDefaults = includeDefaults;
    }
    
    /**
     * The layer order matters because each layer excludes names from the earlier ones. Status
     * messages about missing pool or global settings build up in listing and are printed ahead of
     * the table.
     */
    public void list() throws Exception {
        StringBuilder listing = new StringBuilder();
        listing.append(JDBCPoolMessages.format("LISTING_POOL", locator.name())).append(NEW_LINE);
        
        // Stays null until some layer yields rows; it is a TreeMap so the table comes out sorted
        // by setting name.
        Map<String, String[]> settingMap = null;        // listing of all the settings for the pool or global config 
        int maxSettingLen = 0;                          // maximum setting name length 
        int maxValueLen = 0;                            // maximum setting value length 
        int maxSourceLen = 0;                           // maximum setting source length
        boolean poolSettingsExist = false; 
        
        
        // Names already listed, passed as the exclude set to later layers. The width-row keys are
        // removed after each add so they never exclude a real setting.
        ImmutableSet.Builder<String> settingNameBldr = Immutables.sets().<String>builder();  // setting names to be fetched
        if ( locator.isPoolFolder() ) {
            // Get the pool specific configuration and display the source as from the pool
            Configuration poolConf = locator.poolSpecificSettings();                    
            // The pool layer comes first, so the exclude set is empty and every described pool
            // property is taken.
            Map<String, String[]> poolSettings = getSettingInfo(poolConf, new HashSet<String>(), POOL_ID);            
            if ( !poolSettings.isEmpty() ) {          
                settingMap = new TreeMap<String, String[]>();
                // Exclude the column settings when getting the unique settings
                for ( String name : poolSettings.keySet() ) {
                    // Skips the width row keyed by POOL_ID.
                    if ( !POOL_ID.equals(name)) {
                        settingMap.put(name, poolSettings.get(name));
                    }
                }                
                // Get the value for db.password if exists
                if ( !settingMap.containsKey("db.password") ) {
                    // When the pool properties gave no db.password row, the locator's
                    // configuration is asked for a password. If one exists, a masked row is added
                    // with the pool wallet as its source.
                    Configuration lookup = locator.conf();
                    if ( lookup != null && lookup.getPassword("db.password") != null ) {
                        String[] values = new String[SOURCE_NDX+1];
                        values[NAME_NDX] = "db.password";
                        values[VALUE_NDX] = SECRET_VALUE_MASK;
                        values[SOURCE_NDX] = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_POOL_WALLET");
                        settingMap.put("db.password", values);        // pool specific password
                    }
                }
                settingNameBldr.add(settingMap.keySet());
                // Fetch the column widths
                String[] poolColvalues = poolSettings.get(POOL_ID);
                if ( poolColvalues != null ) {
                    // The pool layer is the first to set widths, so its row is taken as it is;
                    // later layers merge theirs through getColumnsLength.
                    maxSettingLen = Integer.parseInt(poolColvalues[NAME_NDX]);
                    maxValueLen = Integer.parseInt(poolColvalues[VALUE_NDX]);
                    maxSourceLen = Integer.parseInt(poolColvalues[SOURCE_NDX]);                    
                }  
                if ( !settingMap.isEmpty() ) {
                    // Set only when the pool yields rows, including a wallet password row; it
                    // later decides whether defaults are limited to global settings.
                    poolSettingsExist = true;
                }
            } else {        // Pool folder exists, but no settings reside.
                listing.append(JDBCPoolMessages.format("LISTING_POOL_NOT_CONFIGURED", locator.name())).append(NEW_LINE);                
            }
        } else {
            // Not a pool folder: poolFolder decides whether the message says the pool is absent or
            // only unconfigured.
            if ( !Files.exists(poolFolder) ) {  // Pool folder does not exist
               listing.append(JDBCPoolMessages.format("LISTING_POOL_NOT_EXIST", locator.name())).append(NEW_LINE);                    
            } else {
                listing.append(JDBCPoolMessages.format("LISTING_POOL_NOT_CONFIGURED", locator.name())).append(NEW_LINE);                
            }
        }
           
        if ( locator.isGlobalFolder() ) {
            // Get the local global configuration since there are some global settings. 
            // Exclude any duplicate settings previously fetched
            Configuration globalConf = locator.globalSpecificSettings();   
            // Names from the pool layer are excluded, so a pool value overrides the global one for
            // the same setting.
            Map<String, String[]> globalSettings = getSettingInfo(globalConf, settingNameBldr.build(), GLOBAL_ID);
            if ( !globalSettings.isEmpty() ) {
                if ( settingMap == null ) {
                    settingMap = new TreeMap<String, String[]>();
                }
                // Exclude the column settings when getting the unique settings
                for ( String key : globalSettings.keySet() ) {
                    // Skips the width row keyed by GLOBAL_ID and any name already listed.
                    if ( !GLOBAL_ID.equals(key) && !settingMap.containsKey(key) ) {
                        settingMap.put(key, globalSettings.get(key));
                    }
                } 
 
                settingNameBldr.add(globalSettings.keySet());
                // The width row's key came in with keySet, so it is removed before the set is used
                // again as an exclude list.
                settingNameBldr.remove(GLOBAL_ID);
                // Fetch the column lengths from the global settings and reset if necessary
                String[] globalColValues  = globalSettings.get(GLOBAL_ID);
                if ( globalColValues  != null ) {
                    // Takes the larger of each width. For example, pool widths 20, 8, 14 and a
                    // global row {"25","6","14"} give 25, 8, 14.
                    Integer[] globalColumns = getColumnsLength(globalColValues , maxSettingLen, maxValueLen, maxSourceLen);
                    maxSettingLen  = globalColumns[NAME_NDX];
                    maxValueLen = globalColumns[VALUE_NDX];
                    maxSourceLen = globalColumns[SOURCE_NDX];
                }
              } else {  // No global settings
                listing.append(JDBCPoolMessages.get("LISTING_GLOBALS_NOT_EXIST")).append(NEW_LINE);
              }
         } else {
            listing.append(JDBCPoolMessages.get("LISTING_GLOBALS_NOT_EXIST")).append(NEW_LINE);
         }

        if ( includeDefaults ) {
            if ( settingMap == null ) {
                settingMap = new TreeMap<String, String[]>();               
            }
            log.fine("Including the default settings and system properties");
            // Get the system properties in case any of the remaining settings were set at the command line
            Configuration sysConf = ConfigurationMap.from(System.getProperties());
            Map<String, String[]> systemSettings = getSettingInfo(sysConf, settingNameBldr.build(), SYSTEM_ID);
            if ( !systemSettings.isEmpty() ) {
                for ( String key : systemSettings.keySet() ) {
                    if ( !SYSTEM_ID.equals(key) && !settingMap.containsKey(key)) {
                        settingMap.put(key, systemSettings.get(key));
                    }
                }
                settingNameBldr.add(systemSettings.keySet());
                settingNameBldr.remove(SYSTEM_ID);
                // Fetch the column widths and reset if necessary
                String[] sysColValues = systemSettings.get(SYSTEM_ID);
                if ( sysColValues != null ) {
                    Integer[] sysColumns = getColumnsLength(sysColValues, maxSettingLen, maxValueLen, maxSourceLen);
                    maxSettingLen = sysColumns[NAME_NDX];
                    maxValueLen = sysColumns[VALUE_NDX];
                    maxSourceLen = sysColumns[SOURCE_NDX];
                }
            }
            
           
            // With no pool rows, only settings marked global are offered as defaults.
            boolean globalOnly = !poolSettingsExist;    // Only listing global settings?
            // No names came from any earlier layer, so the table will hold global defaults only.
            if( globalOnly && settingNameBldr.isEmpty() ) {
                listing.append(JDBCPoolMessages.get("LISTING_GLOBALS_DEFAULTS_ONLY")).append(NEW_LINE);
            }
            // Fetch all the default settings not already listed
            Map<String, String[]> defaultSettings = getDefaultSettings(settingNameBldr.build(), globalOnly);
            if (! defaultSettings.isEmpty())  {
                for ( String key : defaultSettings.keySet() ) {
                    if ( !DEFAULT_ID.equals(key) && !settingMap.containsKey(key)) {
                        settingMap.put(key, defaultSettings.get(key));
                    }
                }
                // Fetch the column widths and reset if necessary
                String[] defColValues = defaultSettings.get(DEFAULT_ID);
                if ( defColValues != null ) {
                    Integer[] defColumns = getColumnsLength(defColValues, maxSettingLen, maxValueLen, maxSourceLen);
                    maxSettingLen =  defColumns [NAME_NDX];
                    maxValueLen = defColumns[VALUE_NDX];
                    maxSourceLen = defColumns[SOURCE_NDX];
                }              
            }
        } 
        
        // Each status line already ends in a newline, so the extra NEW_LINE leaves a blank line
        // before the table.
        if ( settingMap != null && !settingMap.isEmpty() ) {
            String settingList = formatListing(settingMap, maxSettingLen, maxValueLen, maxSourceLen);
            listing.append(NEW_LINE).append(settingList);
            out.println(listing.toString());
        } else if ( listing.length() > 0 ) {                // pool folder or wallet may not have existed
            out.println(listing.toString());            
        } else {
            out.println(JDBCPoolMessages.get("ERROR_POOL_LISTING"));
        }
    }
    
    /**
     * Builds rows from the setting definitions rather than from a configuration, using each
     * definition's default value. It returns the same shape as getSettingInfo, with the width row
     * keyed by DEFAULT_ID.
     */
    private  Map<String, String[]> getDefaultSettings(Set<String> excludeSettingName, boolean showGlobalOnly) {
        int maxSettingLen = SETTING_LABEL_LEN;      // Max length of the Setting column (label length)
        int maxValueLen = VALUE_LABEL_LEN;          // Max length of the Value column (label length)
        int maxSourceLen = SOURCE_LABEL_LEN;        // Max length of the Source column (label length)
        
        ImmutableMap.Builder<String, String[]> settingMap = Immutables.maps().<String, String[]>builder();      
        for ( Map.Entry<String, ConfigurationSetting> settingEntry : settings.entrySet() ) {
            String name = settingEntry.getKey();
            if ( excludeSettingName.contains(name) ||  filterSetting(name) ) {
                continue;       // over the setting to be excluded or not of interest
            }
            ConfigurationSetting setting = settingEntry.getValue();
            // Settings without a description are never listed.
            if ( setting != null &&  setting.description() != null ) {
                if ( showGlobalOnly && ! setting.isGlobal() ) {
                    continue;                   // only displaying global settings and this is not
                }
                if ( name.length() > maxSettingLen ) {
                    maxSettingLen = name.length();
                }
                // A null default becomes an empty value; String.valueOf gives the text of a
                // non-string default.
                String defaultValue = setting.defaultValue() == null ? "" : String.valueOf(setting.defaultValue());                    
                // Widths are measured on the value after masking and trimming, so a secure default
                // counts as six characters.
                String value = getValue(setting, name, defaultValue, DEFAULT_ID);
                if ( ! (NullOrEmpty.nullOrEmpty(value)) && value.length() > maxValueLen ) {
                    maxValueLen = value.length();
                }
                String source = getSource(setting, name, DEFAULT_ID);
                if ( !(NullOrEmpty.nullOrEmpty(source)) && source.length() > maxSourceLen ) {
                    maxSourceLen = source.length();
                }
                String[] info = new String[SOURCE_NDX+1];        // setting info: name, value, source
                info[NAME_NDX] = name;
                info[VALUE_NDX] = value;
                info[SOURCE_NDX] = source;
                settingMap.add(name , info);
            }
        }
        // The width row is added only when there are real rows, so an empty result means there is
        // nothing to list.
        if ( !settingMap.isEmpty() ) {
            // Save the column lengths in a unique node so it is easy calculate the largest column width
            String[] columnsLength = new String[SOURCE_NDX+1];
            columnsLength[NAME_NDX] = String.valueOf(maxSettingLen);
            columnsLength[VALUE_NDX] = String.valueOf(maxValueLen);
            columnsLength[SOURCE_NDX] = String.valueOf(maxSourceLen);
            settingMap.add(DEFAULT_ID, columnsLength);
        } 
        return settingMap.build();
    }
    
    /**
     * Reads every property name in conf and returns a row for each described setting not in
     * excludeSetting, plus a width row keyed by id. Each width is the column's widest entry, but
     * never less than the label lengths 7, 5 and 6. For example, names of 12 and 21 characters
     * with values "10" and "******" give widths 21 and 6.
     */
    private Map<String, String[]> getSettingInfo(Configuration conf, Set<String> excludeSetting, String id) {
        int maxSettingLen = SETTING_LABEL_LEN;   // Max length of the Setting column (label length)
        int maxValueLen = VALUE_LABEL_LEN;       // Max length of the Value column  (label length)
        int maxSourceLen = SOURCE_LABEL_LEN;     // Max length of the Source column (label length)
        ImmutableMap.Builder<String, String[]> settingMap = Immutables.maps().<String, String[]>builder();
        for ( String name : conf.propertyNames()) {
            if (excludeSetting.contains(name) || filterSetting(name) ) {
                continue;                           // Setting already fetched or a setting to exclude
            }
            // The setting definition, not conf, decides whether a property is listed and how it is
            // shown; a property with no definition is skipped.
            ConfigurationSetting setting = settings.get(name);
            if ( setting != null && setting.description() != null ) {              
                if ( name.length() > maxSettingLen ) {
                    maxSettingLen = name.length();
                }
                // The raw text from conf is blanked or masked by getValue before it is measured.
                String value = getValue(setting, name, conf.get(name), id);
                if ( !NullOrEmpty.nullOrEmpty(value) && value.length() > maxValueLen ) {
                    maxValueLen = value.length();
                }  
                String source = getSource(setting, name, id);
                if ( !(NullOrEmpty.nullOrEmpty(source)) && source.length() > maxSourceLen ) {
                    maxSourceLen = source.length();
                }
                String[] info = new String[SOURCE_NDX+1];        // setting info: name, value, source
                info[NAME_NDX] = name;
                info[VALUE_NDX] = value;
                info[SOURCE_NDX] = source;
                settingMap.add(name, info);
            }
        } 
        if ( !settingMap.isEmpty() ) {
            // Save the column lengths in a unique node so it is easy to later calculate the largest column width
            String[] columnsLen = new String[SOURCE_NDX+1];
            columnsLen[NAME_NDX] = String.valueOf(maxSettingLen);
            columnsLen[VALUE_NDX] = String.valueOf(maxValueLen);
            columnsLen[SOURCE_NDX] = String.valueOf(maxSourceLen);
            settingMap.add(id, columnsLen);
        }
         return settingMap.build();
   }
    
    // Re-set the column widths if the parameters exceed them
    private Integer[] getColumnsLength(String[] columns, int currSettingLen, int currValueLen, int currSourceLen) {
        // Widths travel as strings in the width row, so they are parsed back to ints here.
        int settingLen = Integer.parseInt(columns[NAME_NDX]);
        int valueLen = Integer.parseInt(columns[VALUE_NDX]);
        int sourceLen = Integer.parseInt(columns[SOURCE_NDX]);
        int maxSettingLen = settingLen > currSettingLen  ? settingLen : currSettingLen;
        int maxValueLen = valueLen > currValueLen  ? valueLen : currValueLen;
        int maxSourceLen = sourceLen > currSourceLen  ? sourceLen : currSourceLen; 
       
        Integer[] maxColumnsLen = new Integer[SOURCE_NDX+1];
        maxColumnsLen[NAME_NDX] = maxSettingLen;
        maxColumnsLen[VALUE_NDX] = maxValueLen;
        maxColumnsLen[SOURCE_NDX] = maxSourceLen;

        return maxColumnsLen;
    }
  
    /**
     * Returns the trimmed display text: empty for a null or empty value, the mask for a secure
     * setting, otherwise the value itself. Only in the global layer is an undefined property whose
     * name contains |db.password also masked; in other layers an undefined property is shown as it
     * is.
     */
    private String getValue(ConfigurationSetting setting, String name, String value, String id) {   
        String val = null;
        if ( NullOrEmpty.nullOrEmpty(value) ) {
            val = "";
        } else if ( GLOBAL_ID.equals(id) ) {
            if ( setting == null ) {
                val = name.contains(SPECIAL_GLOBAL_PASSWD) ? SECRET_VALUE_MASK : value;         // password?
            } else {
                val = setting.isSecure() ? SECRET_VALUE_MASK : value;                           // secure setting?
            }        
        } else if ( setting == null ) {
            val = value;                 
        } else {
            val = setting.isSecure() ? SECRET_VALUE_MASK : value;         // password?
        }
        return val.trim();
    }
    
    /**
     * Maps the layer id to a source label. In the pool and global layers, a secure setting is
     * labelled as coming from that layer's wallet. An id other than the four returns null.
     */
    private String getSource(ConfigurationSetting setting, String name, String id) {
        String source = null;
        if ( GLOBAL_ID.equals(id) ) {
            if ( setting == null ) {
                source =  name.contains(SPECIAL_GLOBAL_PASSWD)  ? 
                        JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_GLOBAL_WALLET") : 
                        JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_GLOBAL");
            } else {
                source =  setting.isSecure() ? 
                        JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_GLOBAL_WALLET") : 
                        JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_GLOBAL");
            }                        
        } else if ( POOL_ID.equals(id) ) {
            source = setting == null ? 
                    JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_POOL") : 
                    setting.isSecure() ? JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_POOL_WALLET") :
                        JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_POOL");
                
        } else if ( SYSTEM_ID.equals(id) ) {
            source = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_SYSTEM");
        } else if ( DEFAULT_ID.equals(id) ) {
            source = JDBCPoolMessages.get("LOCAL_POOL_CONFIG_SOURCE_DEFAULT");
        }
        return source;
    }
   
    /**
     * Rows print in the map's key order, which is name order for the TreeMap built by list(). One
     * format string built from the final widths keeps every row aligned with the header.
     */
    private String formatListing(Map<String, String[]> settingMap, int maxSettingLen, int maxValueLen, int maxSourceLen) throws Exception {
        StringBuilder sb = new StringBuilder();
        String header = getHeader(maxSettingLen, maxValueLen, maxSourceLen);
        sb.append(header);
              
        String fmt = getFormat(maxSettingLen, maxValueLen, maxSourceLen);
        for (  String key : settingMap.keySet() ) {
            String[] info = settingMap.get(key);
            String name = info[NAME_NDX];
            String value = info[VALUE_NDX];
            String source = info[SOURCE_NDX];
            // A value over 50 characters would overflow the capped Value column, so it is wrapped
            // over several lines.
            if ( !NullOrEmpty.nullOrEmpty(value) && value.length() > MAX_VALUE_LENGTH ) {
                String multipleInfoLines = splitLine(fmt, info);
                sb.append(multipleInfoLines);                
            } else {
                String settingInfo = String.format(fmt, name, value, source);
                sb.append(settingInfo);
            }
        }
        return sb.toString();
    }
    
    /**
     * Only the first line carries the name and source. Continuation lines pass a single space in
     * those columns so the value text stays in its column.
     */
    private String splitLine(String format, String[] info) {
        StringBuilder sb = new StringBuilder();
        String name = info[NAME_NDX];
        String value = info[VALUE_NDX];
        String source = info[SOURCE_NDX];
        
        int totalValueLen = value.length();
        // Example: a 120-character value gives 2 full lines plus 1 for the 20 left over, so 3
        // lines covering 0-50, 50-100 and 100-120.
        int numLines = totalValueLen / MAX_VALUE_LENGTH;  // Split the value into separate lines with at most MAX_VALUE_LENGTH chars per line
        int lastLine = totalValueLen % MAX_VALUE_LENGTH > 0 ? 1 : 0; // Leftover char if any
        int totalLines = numLines + lastLine;
        int beginNdx = 0;
        int endNdx = MAX_VALUE_LENGTH;
        for (int i=0; i < totalLines; i++ ) {
            String val = value.substring(beginNdx, endNdx);
            if ( beginNdx == 0 )  {              
                String firstLine = String.format(format, name, val, source);         
                sb.append(firstLine);
            } else {
                String nextLine = String.format(format, " ", val, " ");
                sb.append(nextLine);
            }
            beginNdx +=  MAX_VALUE_LENGTH;
            // The end index is clamped to the value length so the last substring never runs past
            // it. For a 100-character value it stays at 100, and the loop stops after two lines.
            endNdx = endNdx +  MAX_VALUE_LENGTH  < totalValueLen ?  endNdx +  MAX_VALUE_LENGTH : totalValueLen;           
        }
        return sb.toString();
    } 
    
    /**
     * Each divider is made by left-justifying one dash to the column width and turning the padding
     * spaces into dashes, so a width of 7 gives seven dashes.
     */
    private String getHeader(int col1Len, int col2Len, int col3Len) throws IOException {                
        int maxCol2Len = col2Len > MAX_VALUE_LENGTH ? MAX_VALUE_LENGTH : col2Len;
        String col1Divider = String.format("%-"+String.valueOf(col1Len)+"s", "-").replace(" ","-");
        String col2Divider = String.format("%-"+String.valueOf(maxCol2Len)+"s", "-").replace(" ","-");
        String col3Divider = String.format("%-"+String.valueOf(col3Len)+"s", "-").replace(" ","-");
        // Same layout as getFormat: widths 21, 60 and 14 give %-23s %-52s %-14s%n, with the value
        // width capped at 50. %n ends each line with the platform line separator.
        String fmt = "%-"+String.valueOf(col1Len+2) + "s %-"+String.valueOf(maxCol2Len+2)+"s %-"+String.valueOf(col3Len)+"s%n";
        String header = String.format(fmt, JDBCPoolMessages.get("LOCAL_POOL_CONFIG_HDR_SETTING"), 
                                           JDBCPoolMessages.get("LOCAL_POOL_CONFIG_HDR_VALUE"),
                                           JDBCPoolMessages.get("LOCAL_POOL_CONFIG_HDR_SOURCE"));
        String divider = String.format(fmt, col1Divider, col2Divider, col3Divider);
        StringBuilder sb = new StringBuilder();
        return sb.append(header).append(divider).toString();        
    }
    
    /**
     * Clamps each width to at least its label length, and the value width to at most 50, before
     * building the row format.
     */
    private String getFormat(int col1Len, int col2Len, int col3Len) {
        int maxCol2Len = col2Len > MAX_VALUE_LENGTH ? MAX_VALUE_LENGTH : col2Len;
        int col1 = col1Len > SETTING_LABEL_LEN ? col1Len : SETTING_LABEL_LEN;
        int col2= maxCol2Len > VALUE_LABEL_LEN ? maxCol2Len : VALUE_LABEL_LEN;
        int col3= col3Len > SOURCE_LABEL_LEN ? col3Len : SOURCE_LABEL_LEN;
        String fmt = "%-"+String.valueOf(col1+2) + "s %-"+String.valueOf(col2+2)+"s %-"+String.valueOf(col3)+"s%n";
        return fmt;
    }
    
    /**
     * Returns true for names never listed in any layer: conf.use.wallet and any name starting with
     * java. or sun.
     */
    private boolean filterSetting(String name) {       
        if ( CONF_USE_WALLET.equals(name) ) {
           return true;
        } else if ( name.startsWith("java.") || name.startsWith("sun.")  ) {
           return true;
        }
        return false;
    }
    
    public static Builder builder(Log log, PrintTrait out) {
        return new Builder(log, out);
    }

    /**
     * Collects the constructor inputs. log and out are fixed at creation; the rest stay null or
     * false until set, and build() passes them on as they stand.
     */
    static class Builder {
        final Log log;
        final PrintTrait out;

        Map<String, ConfigurationSetting> settings;
        LocalPoolLocator locator;
        Path poolFolder;
        
        boolean includeDefaults;                // Include default and system settings for display purposes

        Builder(Log log, PrintTrait out ) {
            this.log = log;
            this.out = out;
        }

        ListSettings build() { return new ListSettings(log, out,locator, settings, poolFolder, includeDefaults);  }

         Builder poolFolder(Path path) { poolFolder = path; return this; }
        
         Builder poolLocator(LocalPoolLocator locator) { this.locator = locator; return this; }
                 
        Builder settings(Map<String, ConfigurationSetting> settings) { this.settings = settings; return this; }

        Builder showDefaults(boolean include) { includeDefaults = include; return this; }  
      
     }
}
