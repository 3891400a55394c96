/*
 * Wraps the pool manager MBean of a pool process: it destroys pools by name and returns one
 * PoolMBean for each pool MBean found on the same connection.
 */
package oracle.dbtools.jdbc.pools.jmx.ucp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class PoolManagerMBean extends AbstractMBean {
	public PoolManagerMBean(MBeanServerConnection mbeanConn) throws MalformedObjectNameException, IOException {
		// The wildcard pattern may match several MBeans; the first one returned is used, and if
		// there are none, the get call throws NoSuchElementException.
		super(mbeanConn,
				mbeanConn.queryMBeans(
						new ObjectName("oracle.ucp.admin:name=UniversalConnectionPoolManager*"),
						null).stream().findFirst().get().getObjectName());
	}

	public void destroyPool(String poolName) throws Exception {
		exec("destroyConnectionPool", poolName);
	}

	public List<PoolMBean> getConnectionPools() throws MalformedObjectNameException, IOException {
		ArrayList<PoolMBean> ret = new ArrayList<>();
		Set<ObjectInstance> beanSet = _mbeanConn
				.queryMBeans(new ObjectName("oracle.ucp.admin.UniversalConnectionPoolMBean:*"), null);
		// An empty query result gives an empty list.
		for (ObjectInstance objectInstance : beanSet) {
			ObjectName objectName = objectInstance.getObjectName();
			ret.add(new PoolMBean(_mbeanConn, objectName));
		}
		return ret;
	}
}
