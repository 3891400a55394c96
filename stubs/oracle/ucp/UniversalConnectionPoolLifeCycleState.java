// Stand-in for the vendor connection pool's UniversalConnectionPoolLifeCycleState: only the members this program calls.
package oracle.ucp;

/**
 * The states of a pool.
 */
public enum UniversalConnectionPoolLifeCycleState {
    LIFE_CYCLE_STOPPED, LIFE_CYCLE_STARTING, LIFE_CYCLE_RUNNING, LIFE_CYCLE_STOPPING, LIFE_CYCLE_FAILED
}
