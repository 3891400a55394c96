package oracle.soda.rdbms.impl;

public class WriteResult {
}
