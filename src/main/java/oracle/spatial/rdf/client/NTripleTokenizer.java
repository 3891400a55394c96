package oracle.spatial.rdf.client;

import java.util.StringTokenizer;

/* This class will return the separate components of a single N-triple statement.   
   constructor: The constructor sets the string to be tokenized.    
   getters: Return the three constituent components separately. 
 */


public class NTripleTokenizer 
{
    /* three constituent components separately */
    private String subject = "", property = "", object = "";

/* Blank constructor */
    public NTripleTokenizer()
    {
    }


    /* The constructor sets the string to be tokenized.   */
    
    public NTripleTokenizer(String tokenizedSource)
    {
	parse(tokenizedSource);
    }

    
    /**
     * Subject and predicate are the first two whitespace-separated tokens. The object is the rest
     * of the line up to its last '.'. For example, <s> <p> "a.b" . gives the object "a.b". Fewer
     * than three tokens, or no '.', throws.
     */
    public void parse(String tokenizedSource)
    {
	int offSet = 0;
	StringTokenizer tokenizedStr = new StringTokenizer(tokenizedSource," \n\r\t"); 
	subject = tokenizedStr.nextToken();
	property = (tokenizedStr.nextToken()).trim();
	// An empty delimiter set returns the whole remainder, so an object containing spaces stays
	// intact.
	object = (tokenizedStr.nextToken("")).trim();
	offSet = object.lastIndexOf(".");
	object = (object.substring(0,offSet)).trim();
    }

    /* return the subject */
    public String getSubject()
    {
	return subject;
    }

    /* return predicate */
    public String getProperty()
    {
	return property;
    }

    /* return object*/
    public String getObject()
    {
	return object;
    }
}
