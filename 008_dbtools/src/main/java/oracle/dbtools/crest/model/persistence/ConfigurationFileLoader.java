package oracle.dbtools.crest.model.persistence;

public class ConfigurationFileLoader {
}
