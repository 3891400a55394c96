/*
 * Lists or destroys connection pools inside another local Java process, found by its process id,
 * through that process's JMX MBeans. Each public operation first resolves a local connector
 * address with the Attach API. It then connects over JMX, wraps the server connection in a
 * PoolManagerMBean and walks the pool MBeans; the connection is closed when the operation ends.
 * Security failures while talking to the process are rethrown as AccessException.
 */
package oracle.dbtools.jdbc.pools.jmx;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.jdbc.pools.jmx.ucp.PoolMBean;
import oracle.dbtools.jdbc.pools.jmx.ucp.PoolManagerMBean;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;

/**
 * PoolManager manages pool using MBeans
 *
 */
public class JMXPoolManager {
	private final PrintTrait out;
	private final Integer pid;
	private final String poolName;
	/**
	 * Agent property holding the JMX service URL of the process's local connector;
	 * getConnectorAddress reads it after attaching.
	 */
	protected static final String CONNECTOR_ADDRESS = "com.sun.management.jmxremote.localConnectorAddress";
	
	private JMXPoolManager(PrintTrait out, Integer pid, String poolName) throws MalformedObjectNameException, IOException {
		this.out = out;
		this.pid = pid;
		this.poolName = poolName;
	}
	
	/**
	 * destroy the ucp pool with given poolname
	 * 
	 * @throws Exception
	 */
	public void destroyPool() throws Exception {
		JMXServiceURL url = new JMXServiceURL(getConnectorAddress());
		try (JMXConnector jmxConnector = JMXConnectorFactory.connect(url)) {
			MBeanServerConnection mbeanConn = jmxConnector.getMBeanServerConnection();
			PoolManagerMBean ucpMBeans = new PoolManagerMBean(mbeanConn);
			for (PoolMBean pool : ucpMBeans.getConnectionPools()) {
				// Names are compared exactly; only the first match is destroyed, and the method
				// then returns before the not-found message below.
				if (pool.getPoolName().equals(poolName)) {
					out.println("Destroying pool: " + pool.getPoolName());
					ucpMBeans.destroyPool(poolName);
					out.println("\nThe pool " + poolName + " was destroyed.\n");
					return;
				}
			}
		} catch (SecurityException e) {
			throw new AccessException(e);			
		} catch (Exception e) {
			throw e;
		}
		// Reached only when no pool MBean has the requested name.
		out.println("\nThe pool \"" + poolName + "\" was not found.\n");
	}

	/**
	 * lists the available pools
	 * 
	 * @throws Exception
	 */
	public void listPools() throws Exception {
		JMXServiceURL url = new JMXServiceURL(getConnectorAddress());
		try (JMXConnector jmxConnector = JMXConnectorFactory.connect(url)) {
			MBeanServerConnection mbeanConn = jmxConnector.getMBeanServerConnection();
			PoolManagerMBean ucpMBeans = new PoolManagerMBean(mbeanConn);
			out.println("Available pools:");
			for (PoolMBean pool : ucpMBeans.getConnectionPools()) {
				// Only pools whose state string equals the running state's string are printed;
				// pools in any other state are skipped.
				if (pool.getLifeCycleState()
						.equals(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING.toString()))
					out.println(pool.getPoolName());
			}
			out.println("");
		} catch (SecurityException e) {
			throw new AccessException(e);			
		} catch (Exception e) {
			throw e;
		} 
	}

	/**
	 * Retrieves the local connector address for given pid
	 * 
	 * @return
	 * @throws Exception
	 */
	private String getConnectorAddress() throws Exception {
		// Without a pid there is no process to attach to, so fail before listing the local JVMs.
		if (pid == null) {
			throw new MissingProcessIDException(pid);
		}		
		List<VirtualMachineDescriptor> vms = VirtualMachine.list();
		for (VirtualMachineDescriptor desc : vms) {
			// Descriptor ids are strings, so the pid is compared in text form; for example, pid
			// 4321 matches id "4321".
			if (desc.id().equals(pid.toString())) {
				VirtualMachine vm;
				try {
					vm = VirtualMachine.attach(desc);
					Properties props = vm.getAgentProperties();

					String connectorAddress = props.getProperty(CONNECTOR_ADDRESS);
					// If the property is not set, start the local management agent in the target
					// process and read the property again.
					if (connectorAddress == null) {
						vm.startLocalManagementAgent();
						connectorAddress = vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS);
					}
					if (connectorAddress == null) {
						throw new ConnectorAddressNotFoundException(pid);
					}
					return connectorAddress;
				} catch (Exception e) {
					throw e;
				}
			}
		}
		// No local Java process has the given id.
		throw new ProcessIDNotFoundException(pid);
	}

	/**
	 * Builder Method to construct the PoolManager for local process
	 *
	 * @param out
	 * @return
	 */
	public static Builder builder(Log log, PrintTrait out) {
		return new Builder(out);
	}

	/**
	 * Builder
	 */
	static class Builder {
		MBeanServerConnection mbeanConn;
		String name;
		final PrintTrait out;
		Integer pid;

		Builder(PrintTrait out) {
			this.out = out;
		}

		/**
		 * name may stay null, as it does for listing, which never reads it.
		 */
		JMXPoolManager build() throws MalformedObjectNameException, IOException {
			return new JMXPoolManager(out, pid, name);
		}

		Builder name(String name) {
			this.name = name;
			return this;
		}

		Builder pid(Integer pid) {
			this.pid = pid;
			return this;
		}
	}
}
