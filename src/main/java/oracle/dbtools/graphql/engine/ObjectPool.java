/*
 * Blocking pool that creates all its objects up front and lends each one to a single borrower
 * until it is returned, with borrowers waiting on the queue's monitor while the queue is empty.
 */
package oracle.dbtools.graphql.engine;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ObjectPool<T> {

	private ConcurrentLinkedQueue<T> pool;

	public ObjectPool(int maxCapacity) {
		initialize(maxCapacity);
	}

	public T borrowObject() throws InterruptedException {
		synchronized (pool) {
			// Loop rechecks after each wake-up, because notifyAll wakes every waiter but only one
			// gets the returned object.
			while (pool.isEmpty()) {
				pool.wait();
			}
			return pool.poll();
		}
	}

	public void returnObject(T object) {
		if (object == null) {
			return;
		}
		synchronized (pool) {
			pool.offer(object);
			pool.notifyAll();
		}
	}

	protected abstract T createObject();

	/**
	 * Called from the constructor, so a subclass's createObject runs before that subclass's own
	 * constructor body.
	 */
	private void initialize(final int minObjects) {
		pool = new ConcurrentLinkedQueue<T>();
		for (int i = 0; i < minObjects; i++) {
			pool.add(createObject());
		}
	}
}
