/*
 * Represents an MLE environment as a property object with owner, name and language options, plus
 * an "imports" collection of EnvImport entries. The collection hooks createObjectForCollection and
 * addObject route entries of a collection named "imports" into the imports list.
 * getCollectionDescriptors exposes that list only once it holds at least one entry.
 */
package oracle.dbtools.mle_js;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.PropertiesObject;

public class MLEEnvironment extends PropertiesObject implements MLEConstants {


  /**
   * One import entry of the environment; its name and owner are reported as null and
   * isMinimumDefined is false, so only its three listed properties carry data.
   */
  public static class EnvImport extends PropertiesObject implements MLEConstants {

    @Override
    public String getName() {
      return null;
    }

    @Override
    public String getOwner() {
      return null;
    }

    @Override
    public boolean isMinimumDefined() {
      return false;
    }

    @Override
    public void initPropsList() {
      propsList.add(IMPORT_NAME);
      propsList.add(MODULE_OWNER);
      propsList.add(MODULE_NAME);
    }
  }
  /**
   * Filled through addObject or addImportt and exposed, unwrapped, by getImports.
   */
  List<EnvImport> imports = new ArrayList<>();

    @Override
    public String getName() {
        return getProperty(ENV_NAME);
    }

    @Override
    public String getOwner() {
        return getProperty(ENV_OWNER);
    }

    @Override
    public boolean isMinimumDefined() {
        return (false);
    }

    @Override
    public void initPropsList() {
        propsList.add(ENV_OWNER);
        propsList.add(ENV_NAME);
        propsList.add(LANGUAGE_OPTIONS);

    }

  /**
   * While imports is empty, the base class's descriptors are returned instead of an "imports"
   * entry.
   */
  @Override
  public List<CollectionDescriptor> getCollectionDescriptors() {
    if (imports.size() > 0) {
      List<CollectionDescriptor> list = new ArrayList<CollectionDescriptor>();
      CollectionDescriptor cd = new CollectionDescriptor();
      cd.name = "imports";
      // The descriptor reads the list through getImports at the time it is called, not as a copy
      // taken here.
      cd.coll = this::getImports;
      list.add(cd);
      return(list);
    }
    return super.getCollectionDescriptors();
  }

  @Override
  public PropertiesObject createObjectForCollection(String collName) {
    // A collection named "imports", ignoring case, is filled with EnvImport
    // objects.
    if (collName != null && "imports".equalsIgnoreCase(collName)) {
      return new EnvImport();
    }
    return super.createObjectForCollection(collName);
  }

  /**
   * Both the collection name and an EnvImport instance are required; anything else goes to the
   * base class.
   */
  @Override
  public void addObject(String collName, PropertiesObject obj) {
    if (collName != null && "imports".equalsIgnoreCase(collName) && obj instanceof EnvImport) {
      addImportt((EnvImport) obj);
    } else {
      super.addObject(collName, obj);
    }
  }


  public void addImportt(EnvImport arg) {
    getImports().add(arg);
  }

  public List<EnvImport> getImports() {
    return (imports);
  }

}
