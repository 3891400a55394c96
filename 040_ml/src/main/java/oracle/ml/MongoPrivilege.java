package oracle.ml;

public class MongoPrivilege {
}
