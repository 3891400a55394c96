/*
 * Static helpers behind report search. They choose which properties of model objects can be
 * searched and read each value as text through its reflective getter. They test the value against
 * a plain, wildcard or regular-expression pattern, which may be negated, and mark the hit in bold
 * within a snippet. doSimpleSearch drives the flow: it takes the property list from
 * getSearchableProperties and calls search, which chains getValue, match and getContentToShow,
 * then scans each object's raw named properties. The static searchProfilesProperties map is shared
 * state that narrows the searched properties. Comparators and file helpers that number report
 * files and test folder write access complete the set.
 */
package oracle.dbtools.crest.swingui.wizards.reports;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.dbtools.crest.model.MDConfiguration;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.metadata.ClassDescription;
import oracle.dbtools.crest.model.metadata.MetaDataManager;
import oracle.dbtools.crest.swingui.search.PropertyObject;
import oracle.dbtools.crest.swingui.search.SearchConstants;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.swingui.search.SearchSet;
import oracle.dbtools.crest.util.logging.Logger;

public class ReportUtils
{
    private static final Logger LOGGER= new Logger(ReportUtils.class);
    
    /**
     * Maps a model class name to the property names to search for that class. While the map is
     * empty, getSearchableProperties falls back to the class description's own searchable list.
     */
    private static Map searchProfilesProperties = new HashMap();
    /**
     * Read once, when the class loads, from the default configuration's dateonlyformat setting.
     */
    public static String dateFormat=MDConfiguration.getDefaultInstance().get("dateonlyformat");
    /**
     * Only spellings of a true value; false or no are not listed. search uses this list to decide
     * when to fall back to matching the property name.
     */
    private static final List bValues=Arrays.asList("true", "yes", "y", "TRUE", "YES", "Y");
    public static final String lightGreen="0x638752";
    public static final String darkGreen="0xc4a02c"; 
    public static final String red="0xE42217";
    public static final String blue="0x0041C2";

    /**
     * Looks up the label registered for an XML property name in the shared display-names map. An
     * unmapped name comes back unchanged.
     */
    public static String getDisplayName(String xmlName)
    {
      Map<String,String> s=SearchConstants.PROPERTIES_DISPLAY_NAMES_MAP;
      String displayString=s.get(xmlName);
      if (displayString!=null)
      {
        return displayString;
      }

      return xmlName;
    }


    /**
     * Puts a column named name, in any case, first. All other columns sort by case-sensitive
     * String order, so uppercase letters come before lowercase.
     */
    static class ColumnsComparator implements Comparator
    {
        @Override
        public int compare(Object one, Object two)
        {
          ReportColumn s1=(ReportColumn)one;
          ReportColumn s2=(ReportColumn)two;
          if (s1.getColumnName().equalsIgnoreCase("name"))
          {
            return -1;
          }
          else if (s2.getColumnName().equalsIgnoreCase("name"))
          {
            return 1;
          }
          else
          {
            return s1.getColumnName().compareTo(s2.getColumnName());
          }

        }
    }


  /**
   * Builds the property list from the class of the first element only, so every element is
   * searched with that class's properties. With profiles loaded, only the names listed for that
   * exact class name are used, and names the class description does not know are skipped. If no
   * profile exists for the class, the list is empty. An empty collection yields an empty list, and
   * a logged exception yields the list built so far.
   */
  public static List getSearchableProperties(List collection, MetaDataManager metaDataManager)
  {
    List list=new ArrayList();
    try
    {
      Iterator objectsIt=collection.iterator();
      if (objectsIt!=null && objectsIt.hasNext())
      {
        ModelIDObject obj = (ModelIDObject)objectsIt.next();
        Class classObj=obj.getClass();
        ClassDescription cd=metaDataManager.getClassDescription(classObj.getName());
        if (searchProfilesProperties.entrySet().size()>0)
        {
          Iterator spIt=searchProfilesProperties.entrySet().iterator();
          while (spIt.hasNext())
          {
              Map.Entry pairs = (Map.Entry)spIt.next();
              String clazzName=(String)pairs.getKey();
              if (classObj.getName().equals(clazzName))
              {
                List propertiesList=(List)pairs.getValue();
                Iterator pListIt=propertiesList.iterator();
                while (pListIt.hasNext())
                {
                  String property=(String)pListIt.next();
      
                  ClassDescription.PropertyDescription pd=cd.getPropertyDescriptionByName(property);   
                  if (pd!=null)
                  {
                    PropertyObject po=new PropertyObject(pd,"", false, false,true, false);
                    list.add(po);
                  }
                }
              }
          }
        }
        else
        {
          list=cd.getSearchablePropertyObjectsList();
        }
      }
    }
    catch (Exception e)
    {
         LOGGER.error("Exception in ReportUtils.getSearchableProperties() ", e);
    }   
    return list;
  }


  /**
   * Returns the class description's searchable property objects, or a new empty list when cls is
   * null.
   */
  public static List getSearchablePropertyObjects(Class cls, MetaDataManager metaDataManager)
  {

    List list=new ArrayList();
    if (cls!=null)
    {
        ClassDescription cd=metaDataManager.getClassDescription(cls.getName());
      list= cd.getSearchablePropertyObjectsList();
    }
  return list;
  }
      

  /**
   * cls must not be null, because its name is read without a check.
   */
  public static List getSearchablePropertyDescriptions(Class cls, MetaDataManager metaDataManager)
  {
    List list=new ArrayList();
      ClassDescription cd=metaDataManager.getClassDescription(cls.getName());
      list=cd.getSearchablePropertyDescriptionsList();
  return list;
  }
  

  
  //search properties from listed objects intput
  public static List doSimpleSearch(List objectsCollection, Class clazz, String type, MetaDataManager metaDataManager, 
                  String searchPattern, boolean caseSensitive, boolean stopAtFirst, boolean useRegEx, boolean not)
 {                     
    // Returns one result per matching property of each object: first over the searchable
    // properties, then over the object's raw named properties. The property list is built once,
    // from the first object, and reused for every object.
    List results=new ArrayList();
    List searchableProperties=new ArrayList();
    //first search only searchable properties list, then none searchable
    searchableProperties.addAll(getSearchableProperties(objectsCollection,metaDataManager));
    
    //for each object from collection, take one object
    Iterator objectsIt=objectsCollection.iterator();
    while (objectsIt.hasNext())
    {
      // Set when the first pass stops early, on a hit with the pattern * or with stopAtFirst. The
      // raw-property pass runs only when no early stop happened, so with stopAtFirst an object can
      // still give one hit from that pass.
      boolean braked=false;
      ModelIDObject obj = (ModelIDObject)objectsIt.next();
      Iterator pIt=searchableProperties.iterator();
            //search the object in searchable properties
      while (pIt.hasNext())
      {
        PropertyObject po = (PropertyObject)pIt.next();
        Object resObject=search(obj,clazz,type,po,searchPattern,caseSensitive,useRegEx, not, false); 
        if (resObject!=null)
        {
          results.add(resObject);
          if (searchPattern.equals("*") || stopAtFirst)
          {
            braked=true;
            break;
          }
        }
      }
      if (!braked)
        {
          //search the object in none searchable properties
        Iterator it= obj.getPropertyNames();
        while (it.hasNext()) 
        {
            String propName=(String)it.next();
            String propValue=obj.getProperty(propName); //do not consider the class type
              // Raw values are matched in simple mode, so an empty pattern never matches here.
              int idx=match(propValue, searchPattern,caseSensitive,useRegEx, not); 
              if (idx>-1)
              {
                SearchResultObject ro = new SearchResultObject(obj,clazz,propName,type,
                                getContentToShow(searchPattern,propValue,caseSensitive,idx,useRegEx), propValue);
                  results.add(ro);
                  if (stopAtFirst)
                  {
                    break;
                  }
              }
          }
        }
    }
    return results;           

  }

  /**
   * Tests one property of one object. A property without a getter is read by name from the
   * object's raw properties, giving an empty string if absent; otherwise getValue invokes the
   * getter. Returns a result with the snippet and full value, or null when nothing matches.
   */
  public static SearchResultObject search(ModelIDObject obj, Class clazz, String type, PropertyObject po, 
                    String searchPattern, boolean caseSensitive, boolean useRegEx, boolean not, boolean advancedMode)
  {

    ClassDescription.PropertyDescription pd = po.getPropertyDescription();
    String value="";
    if (pd.getter==null)
    {
          //search none searchable property
        Iterator it=obj.getPropertyNames();
        while (it.hasNext())
        {
          String propName=(String)it.next();
          if (propName.equals(po.getName()))
          {
            value=obj.getProperty(propName);
            break;
          }
        }
    }
    else
    {
      value=getValue(obj,pd.getter,pd.className);

    }

    int idx=match(value,searchPattern,caseSensitive, useRegEx,not, advancedMode);
    if (idx>-1)
    {
        SearchResultObject ro = new SearchResultObject(obj,clazz,pd.name,type,
                        getContentToShow(searchPattern,value,caseSensitive,idx, useRegEx),value);
        return ro;
    }
    else
    {
      // if boolean value - return false/true and name
      if (!advancedMode && bValues.contains(value))
      {
        //check if name contains searchPattern
        int idx1=match(pd.name,searchPattern,caseSensitive, useRegEx,not, false);
        if (idx1>-1)
        {
          SearchResultObject ro = new SearchResultObject(obj,clazz,pd.name,type,
                                          value,value);
          return ro;
        }
      }
    }

    return null;

  }
  

    
    /**
     * Invokes the getter with no arguments and turns the result into text. A null method, a null
     * result, a non-null result typed as java.util.Map, or a logged exception gives an empty
     * string. The branch is chosen by substring tests on className, so order matters:
     * java.lang.Integer is tested before int. Any other class name containing int, long, short and
     * the like takes the toString branch.
     */
    public static String getValue(ModelIDObject obj, Method method, String className) 
    {
        String value="";
        try
        {
            if (method==null)
            {
                return value;
            }
            Object object=method.invoke(obj);
            // A List result is joined line by line whatever className says; every other result
            // goes through the className branches.
            if (object==null || !(object instanceof java.util.List) )
            {
                // If className names String but the getter returns another type, the cast fails
                // and the catch leaves the value empty.
                if (className.indexOf("java.lang.String")>-1)
                {
                    if (object!=null)
                    {
                        value=(String)object;
                    }         
                }
                else if (className.indexOf("java.lang.Integer")>-1)
                {
                  if (object!=null)
                  {
                    Integer i=(Integer)object;
                    value=i.toString();
                  } 
                }
                else if (className.indexOf("java.lang.Boolean")>-1)
                {
                  if (object!=null)
                  {
                    Boolean b=(Boolean)object;
                   value=b.toString();
                  } 
                }
                else if (className.indexOf("boolean")>-1 ||
                         className.indexOf("float")>-1 ||
                         className.indexOf("short") >-1||
                         className.indexOf("long")>-1 ||
                         className.indexOf("double")>-1 ||
                         className.indexOf("int") >-1)
                {
                  if (object!=null)
                  {
                    value=object.toString();
                  } 
                }    
                else if (className.indexOf("java.util.Map")>-1 && object!=null)
                {
                   return value;                   
                }
                else if (object!=null)
                {
                     if (object instanceof ModelObject)
                     {
                      ModelObject mobject=(ModelObject)object;
                      value=mobject.getName(); //do not consider the type
                     }
                     else
                     {
                      value=object.toString();
                     }
                 }
            }
            else if (object!=null)
            {
                    value=listToString((List)object);
            }
        }
         catch (Exception e)
         {
              LOGGER.error("Exception in ReportUtils.getValue() ", e);
         }
        return value;
    }


    /**
     * Joins each element's toString with newlines and no trailing newline. For example, [A, B]
     * gives A, a newline, then B. An empty list gives an empty string, not null.
     */
    public static String listToString(List list)
    {
        String res=null;
        Iterator it=list.iterator();
        while (it.hasNext())
        {
            Object obj=it.next();
            if (res==null)
            {
                res=obj.toString();
            }
            else
            {
                res=res+"\n"+obj.toString();
            }
        }
        if (res==null)
        {
            return "";
        }
        return res;
    }

    /**
     * Joins like listToString, but model ID objects contribute their long name. The iterator is
     * consumed.
     */
    public static String iteratorToString(Iterator it)
    {
        String res=null;
        while (it.hasNext())
        {
            Object obj=it.next();
            if (obj instanceof ModelIDObject)
            {
                ModelIDObject mobj=(ModelIDObject)obj;
                if (res==null)
                {
                    res=mobj.getLongName();
                }
                else
                {
                    res=res+"\n"+mobj.getLongName();
                }
            }
            else
            {
               if (res==null)
                {
                    res=obj.toString();
                }
                else
                {
                    res=res+"\n"+obj.toString();
                }
            }
        }
        if (res==null)
        {
            return "";
        }
        return res;
    }

     /**
      * Simple-mode match: advancedMode is off, so an empty pattern never matches.
      */
     public static int match(String string, String searchString, boolean isCaseSensitive, boolean useRegEx, boolean not)
     {
       return match (string, searchString,isCaseSensitive, useRegEx, not, false);
     }


         /**
          * Returns -1 for no hit and a non-negative number for a hit. A plain, un-negated search
          * returns the character position; regex, wildcard, negated and match-all hits return 0. A
          * null value never matches, even with not. For example, match of MY_EMP against emp,
          * case-insensitive and plain, uppercases both sides and returns 3, which getContentToShow
          * uses as the highlight start.
          */
         public static int match(String string, String searchString, boolean isCaseSensitive, boolean useRegEx, boolean not, boolean advancedMode)
        {
                 if (string!=null)
                 {
                     // In advanced mode an empty pattern matches an empty value, or with not, any
                     // non-empty value. In every other case an empty pattern returns -1.
                     if (advancedMode && "".equals(searchString)&& "".equals(string))
                     {
                       if (not)
                       {
                         return -1;
                       }
                       return 0;
                     }
                     else if (advancedMode &&  "".equals(searchString) && !"".equals(string) && not)
                     {
                       return 0;
                     } 
                     else
                     {
                       if (!"".equalsIgnoreCase(searchString))
                       {
                         // A lone * matches any non-null value, and the not flag is ignored for
                         // it.
                         if ("*".equalsIgnoreCase(searchString))
                         {
                           return 0;
                         }
                         // Each '*' becomes '.*', e.g. "EMP*" turns into "EMP.*". In plain-text
                         // mode the other characters are kept literal and the search runs as a regex.
                         if (searchString.indexOf('*')>-1) 
                         {
                           if (!useRegEx)
                           {
                             // Pattern.quote wraps the text in \Q and \E. Closing and reopening
                             // the quote around .* leaves only the wildcard active; for example,
                             // EMP* becomes \QEMP\E.*\Q\E.
                             searchString=Pattern.quote(searchString).replace("*","\\E.*\\Q");
                             useRegEx=true;
                           }
                           else
                           {
                             // In regex mode each * is also widened, so a regex such as A* becomes
                             // A.* rather than zero or more A characters.
                             searchString=searchString.replaceAll("\\*","\\.*"); 
                           }
                         }
                    	   Pattern p= null;
                    	   try
                   		    {
                   			    if (useRegEx)
                   			    {
                   				    if (isCaseSensitive)
                  				    {
                  					    p = Pattern.compile(searchString);
                  				    }
                  				    else
                  				    {
                  					    p = Pattern.compile(searchString, Pattern.CASE_INSENSITIVE);
                  				    }
                  				    Matcher m=p.matcher(string);
                                       if (not)
                                       {
                                         // Regex hits report 0, not the match position, because
                                         // find scans anywhere in the value; not inverts the
                                         // outcome.
                                         return (m.find() ? -1 : 0);
                                       }
                                       else
                                       {
                  				      return (m.find() ? 0 : -1);
                                       }
                  			    }
                  			    else 
            		                if (isCaseSensitive)
                                 	{
                        
                                 		int position = string.indexOf(searchString);
                                         // With not, a found position becomes -1 and a miss
                                         // becomes 0, so negated plain hits carry no position.
                                         if (not)
                                         {
                                           if (position>-1)
                                           {
                                           return -1;
                                           }
                                           else if (position==-1)
                                           {
                                             return 0;
                                           }
                                           else
                                           {
                                             return -1;
                                           }
                                         }
                                 		 return position;
                                 	}
                               	  else
                               	  {
                               		// Case is ignored by uppercasing both sides before indexOf.
                               		int position=string.toUpperCase().indexOf(searchString.toUpperCase());
                                     if (!not)
                                     {
                               		      return position;                               
                                     }
                                     else
                                     {
                                       if (position>-1)
                                       {
                                       return -1;
                                       }
                                       else if (position==-1)
                                       {
                                         return 0;
                                       }
                                       else
                                       {
                                         return -1;
                                       }
                                     }
                               	  }
                                     }
                              catch (PatternSyntaxException ex) 
                              { 
                                 return -1;//syntax error, or unsupported regex feature 
                              } 
                       }   
                         else
                         {
                           return -1;
                }
                     
                }
                
            }
             return -1;
            }

            /**
             * Builds the shown text as: up to 20 characters before the match, the matched text in
             * b tags, then the rest of the value. For example, in plain mode, content
             * MY_EMPLOYEES, pattern EMP and start 3 give MY_, then EMP in b tags, then LOYEES.
             * Empty content is returned as is. The * pattern shows the first 20 characters.
             * Content shorter than the pattern, or a pattern that fails to compile, comes back
             * unchanged.
             */
            public static String getContentToShow( String pattern, String content, boolean caseSensitive, int start, boolean useRegEx)
            {
              String result=content;
              Pattern p= null;
              try 
              { 
                 if ("".equals(content))
                 {
                  return (content);
                 }
                 if ("*".equalsIgnoreCase(pattern))
                 {
                   if ("".equals(content))
                   {
                     return content;
                   }
                   else
                   {
                      if (20>content.length())
                       {
                        return content;
                       } 
                    return (content.substring(0, 20));
                   }
                 }
                 if (content.length()>=pattern.length())
                  {                  
                    String strBefore="";
                    String strAfter="";
                    String actualFoundText="";
                    int startPos=0;
                    int endPos=0;
                      // Regex mode runs the pattern again to find the span, because match reports
                      // 0 rather than a position for regex hits.
                      if (useRegEx)
                      {
                        if (caseSensitive)
	                    {
		                  p = Pattern.compile(pattern);
	                    }
	                    else
	                    {
    		              p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	                    }
                        Matcher m=p.matcher(content);
                        if (!m.find())
                        {
                          return result;
                        }
                        startPos=m.start();
                        endPos=m.end()-1;
                        if (endPos>startPos)
                        {
                          actualFoundText=content.substring(startPos,endPos);
                        }
                      }
                      else
                      {
                        // Plain mode relies on start from match and takes pattern.length()
                        // characters of the original content, so a case-insensitive hit keeps the
                        // value's own casing.
                        startPos=start;
                        endPos=startPos+pattern.length();
                        if (endPos>startPos)
                        {
                          actualFoundText=content.substring(start, start+pattern.length());
                       }
                        
                      }
                    try
                    {
                      // The ... prefix is added when the match starts at least 20 characters in.
                      // With fewer characters before it, substring throws and the catch takes all
                      // preceding text without the prefix.
                      strBefore="..."+content.substring(startPos-20,startPos);
                    }
                    catch (StringIndexOutOfBoundsException e)
                    {
                      strBefore=content.substring(0,startPos);
                    }
                    if (endPos<0)
                    {
                      endPos=0;
                    }
                    strAfter=content.substring(endPos,content.length());
                    result=strBefore+"<b>"+actualFoundText+"</b>"+strAfter;
              }
            }
            catch (PatternSyntaxException e)
            {
            }
            return result;
        
            }




          /**
           * Orders results by the long name of the object each one wraps, case-sensitively. Each
           * wrapped object must be a ModelIDObject.
           */
          public static class ResultObjectsComparator implements Comparator
          {
                @Override
                public int compare(Object one, Object two)
                {
                  SearchResultObject s1=(SearchResultObject)one;
                  SearchResultObject s2=(SearchResultObject)two;
                  return ((ModelIDObject)s1.getObj()).getLongName().compareTo(((ModelIDObject)s2.getObj()).getLongName());        
      
                }
            }
          
          
            /**
             * Sorts SearchSet objects and plain strings by one key: the type name for a set, the
             * string itself otherwise. A mixed list therefore sorts together, and a null type name
             * counts as empty, so it sorts first.
             */
            public static class SearchSetsComparator implements Comparator
          {
                @Override
                public int compare(Object one, Object two)
                {

                   String v1="";
                   String v2="";
                   if (one instanceof SearchSet)
                   {
                    v1=((SearchSet)one).getTypeName();
                     if (v1==null)
                     {
                       v1="";
                     }                     
                    }
                    else
                    {
                      v1=(String)one;
                    }
                   
                    if (two instanceof SearchSet)
                    {
                    v2=((SearchSet)two).getTypeName();
                      if (v2==null)
                      {
                       v2="";
                      }
                    }
                    else
                    {
                      v2=(String)two;
                    }
                          
                  return v1.compareTo(v2);       
      
                }
            }
            
    /**
     * True when the read-only list holds a property with exactly this name; the comparison is
     * case-sensitive.
     */
    public static boolean isReadOnlyProperty(ClassDescription classDescription, String propertyId)
    {
      Iterator roPropertiesListIt=classDescription.getROPropertiesList().iterator();
      while (roPropertiesListIt.hasNext())
      {
        ClassDescription.PropertyDescription pd=(ClassDescription.PropertyDescription)roPropertiesListIt.next();
        if (pd.name.equals(propertyId))
        {
          return true;
        }
      }
      
      return false;
    }

    /**
     * Finds the property by name among the searchable ones. Returns true when its type is not a
     * string, number or boolean, judged by the same substring tests as getValue. A property that
     * is not found gives false.
     */
    public static boolean isObjectTypeProperty(ClassDescription classDescription, String propertyId)
    {
      Iterator propertiesListIt= classDescription.getSearchablePropertyObjectsList().iterator();
      while (propertiesListIt.hasNext()) 
      {
        PropertyObject po=(PropertyObject)propertiesListIt.next();
        ClassDescription.PropertyDescription pd = po.getPropertyDescription();
        String className=pd.className;    
        if (pd.name.equals(propertyId))
        {
          if (className.indexOf("java.lang.String")>-1 ||
            className.indexOf("java.lang.Integer")>-1 ||
            className.indexOf("java.lang.Boolean")>-1 ||
            className.indexOf("boolean")>-1 ||
            className.indexOf("float")>-1 ||
            className.indexOf("short") >-1||
            className.indexOf("long")>-1 ||
            className.indexOf("double")>-1 ||
            className.indexOf("int") >-1) {
            return false;
          }
          else 
          {
            return true;
          }
        }
      } 
      return false;
    }
    
    /**
     * Picks the next numbered report name. Creates the folder with mkdir if it is missing, and
     * lists the parent folder when the folder cannot be listed. Files whose names start with
     * reportName and contain no _rs contribute the number between reportName and the first dot
     * after it; the highest plus one is used. For example, Tables_1.html and Tables_3.html give
     * Tables_4, and an empty folder gives Tables_1.
     */
    public static String getReportFileName(String reportsPath, String reportName)
    {
      long lastUsedIdx=0;
      long currIdx=0;
      try
      {
          File folder = new File(reportsPath);
          if (!folder.exists())
          {
              folder.mkdir();
          }
          File[] listOfFiles = folder.listFiles();
          if (listOfFiles==null)
          {
              listOfFiles = (new File(folder.getParent())).listFiles();
          }
          for (int i = 0; i < listOfFiles.length; i++)
          {
              File currentFile = listOfFiles[i];
              String reportFileName=currentFile.getName();
              if (currentFile.isFile() && reportFileName.startsWith(reportName) && reportFileName.indexOf("_rs")==-1)  
              {
                  int dotIdx=reportFileName.indexOf(".", reportName.length());
                  if (dotIdx==-1) dotIdx=reportFileName.length();
                  // Math.min keeps the start in range when the dot directly follows reportName, as
                  // in Tables.html. The empty text then fails to parse and the file is ignored.
                  String currentIndex =reportFileName.substring(Math.min(reportName.length()+1, dotIdx),dotIdx);
                  try
                  {
                    currIdx=Long.valueOf(currentIndex).longValue();
                    if (currIdx>lastUsedIdx)
                    { 
                        lastUsedIdx=currIdx;
                    } 
                  }
                  catch (NumberFormatException e) {} //do nothing
              }
          }
      }
      catch (Exception e)
      {
          // After a logged exception, the highest number found so far still decides the name.
          LOGGER.error("ReportUtils.getLastUsedFileIdx() Exception : "+e);
      }
      return reportName + "_" + (lastUsedIdx + 1);
      }

    /**
     * Tests write access by creating test.log in the folder, writing test into it and deleting it;
     * any existing test.log there is overwritten and removed. An IOException returns false
     * silently, and any other exception is logged and returns false.
     */
    public static boolean hasPermissions(String path)
    {
       PrintWriter out=null;
       try
       {
         File f=new File(path+"/test.log");
         FileWriter outFile = new FileWriter(f);
         out = new PrintWriter(outFile);
         out.write("test");
         out.flush();
         out.close();
         out=null;
         f.delete();
       }
       catch (IOException e)
       {
         return false; 
       }
       catch (Exception e1)
       {
        LOGGER.error("ReportsGenerator.hasPermissions() "+e1);
        return false; 
       }
       finally
       {
         // out is still set here only when writing failed after the writer opened, so the file is
         // closed before false is returned.
         if (out!=null)
         {
          out.flush();
          out.close();
          out=null;
         }
       }
       return true;
    }



}
