/*
 * Shared helpers for handlers that fill the binds array of a JSON SQL definition; each call writes
 * one {name, value, data_type} object into an array the caller has already opened.
 */
package oracle.dbtools.dbapi.dba.pdb;

import oracle.dbtools.dbapi.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.plugin.api.json.JSONWriter;

public class PDBHandlerBase {
  /**
   * A null value writes nothing, so that bind is left out of the array rather than sent with a
   * null value.
   */
  protected void addBindString(JSONWriter jsonWriter, String bindName, Object bindValue, String bindType) {
    if (bindValue != null) {
      addBind(jsonWriter, bindName, bindValue.toString(), bindType);
    }
  }
  
  protected void addBindPassword(JSONWriter jsonWriter, String bindName, PasswordValidator bindValue, String bindType) {
    if (bindValue != null) {
      // The password's character array is turned into a String for the JSON value.
      addBind(jsonWriter, bindName, String.valueOf(bindValue.getChars()), bindType);
    }
  }
  
  protected void addBindFileNameConversion(JSONWriter jsonWriter, String bindName, FileNameConversion bindValue, String bindType) {
	    if (bindValue != null) {
	      addBind(jsonWriter, bindName, bindValue.toString(), bindType);
	    }
	  }
  
  protected void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType) {
      jsonWriter.startObject();
      jsonWriter.property("name", bindName);
      jsonWriter.property("value", bindValue);
      jsonWriter.property("data_type", bindType);
      jsonWriter.endObject();
  }

  /**
   * Removes every colon, so ":pdbName" becomes "pdbName".
   */
  protected String getBindDefinition(String bindReferenceName) {
    return bindReferenceName.replace(":", "");
  }
}
