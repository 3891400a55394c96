/*
 * Holds a connection and the object name of one remote MBean, and invokes that MBean's operations
 * by name, either with no arguments or with a single String argument.
 */
package oracle.dbtools.jdbc.pools.jmx.ucp;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class AbstractMBean {
	protected final MBeanServerConnection _mbeanConn;
	protected final ObjectName _objectName;

	public AbstractMBean(MBeanServerConnection mbeanConn, ObjectName objectName) {
		_mbeanConn = mbeanConn;
		_objectName = objectName;
	}

	protected Object exec(String operation, String value)
			throws ReflectionException, InstanceNotFoundException, MBeanException, IOException {
		// The signature lists parameter types in order and must match the one value passed, so the
		// server can pick the String overload.
		String[] signauture = { "java.lang.String" };
		return _mbeanConn.invoke(_objectName, operation, new String[] { value }, signauture);
	}

	protected Object exec(String operation)
			throws ReflectionException, InstanceNotFoundException, MBeanException, IOException {
		return _mbeanConn.invoke(_objectName, operation, new String[] {}, new String[] {});
	}
}
