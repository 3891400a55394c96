/*
 * Reads one pool's name and lifecycle state by invoking the getName and getLifeCycleState
 * operations on its MBean, casting each result to String.
 */
package oracle.dbtools.jdbc.pools.jmx.ucp;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class PoolMBean extends AbstractMBean {
	public PoolMBean(MBeanServerConnection mbeanConn, ObjectName objectName) {
		super(mbeanConn, objectName);
	}

	public String getPoolName() throws Exception {
		return (String) exec("getName");
	}

	public String getLifeCycleState() throws Exception {
		return (String) exec("getLifeCycleState");
	}
}
