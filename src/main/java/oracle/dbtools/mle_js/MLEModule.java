/*
 * Holds one MLE module's owner, name, version, source and metadata as properties and serializes
 * them, plus any non-empty named collections, into a JSON object by hand.
 */
package oracle.dbtools.mle_js;

import java.util.List;

import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.util.string.StringUtilities;

public class MLEModule extends oracle.dbtools.crest.model.PropertiesObject implements MLEConstants {

	@Override
	public String getName() {
		return this.getProperty("MODULE_NAME");
	}

	@Override
	public boolean isMinimumDefined() {
		return false;
	}

	@Override
	public void initPropsList() {
		this.propsList.add("MODULE_OWNER");
		this.propsList.add("MODULE_NAME");
		this.propsList.add("VERSION");
		this.propsList.add("MODULE");
		this.propsList.add("METADATA");		
	}
	
	/**
	 * Keys are lower-cased property names; values are JSON-encoded and quoted, except METADATA,
	 * which is inserted as is and so must already be JSON text. One first flag covers properties
	 * and collections so commas stay correct.
	 */
	@Override
	public String toJSONString(boolean excludeNulls) {
    	String res="{";
    	boolean first=true;
		for(String prop : propsList) {
			String value=this.getProperty(prop);
			if(value==null) {
				if(!excludeNulls) {
					if(!first) res=res+","; else first=false;
					res=res+"\n\""+prop.toLowerCase()+"\":";
					res=res+"null";
				}
			}else {
				if(!first) res=res+","; else first=false;
				res=res+"\n\""+prop.toLowerCase()+"\":";
				if(!prop.equalsIgnoreCase("metadata")) {
					res=res+"\""+StringUtilities.encodeAttributeValueJSON(value)+"\"";
				}else {
					res=res+value;
				}
			}
	    }
		for(PropertiesObject.CollectionDescriptor cd : this.getCollectionDescriptors()){
	    	@SuppressWarnings({ "rawtypes", "unchecked" })
			List<Object> list = (List<Object>) cd.coll.getCollection();
	    	String name = cd.name;
			if(name!=null && !name.isEmpty() && list!=null && list.size() > 0) {
				if(!first) res=res+","; else first=false;
				res=res+"\n\""+name+"\":[\n";
				boolean ofirst=true;
				for(Object obj : list) {
					if(!ofirst) res=res+","; else ofirst = false;
					if(obj instanceof PropertiesObject) {
						res=res+((PropertiesObject)obj).toJSONString(excludeNulls);
					}else {
						// Non-PropertiesObject items are quoted without JSON encoding.
						res=res+"\""+obj.toString() +"\"";
					}
				}
				res=res+"\n]";
			}
		}
		res=res+"\n}";
		return res;
	}
	

	@Override
	public String getOwner() {
		return this.getProperty("MODULE_OWNER");
	}

	
}
