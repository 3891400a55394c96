package oracle.soda.rdbms.impl.cache;

public class DescriptorCache {
}
