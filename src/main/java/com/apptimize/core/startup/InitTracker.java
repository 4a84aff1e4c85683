/*
 * Works as a one-shot latch: before markInitialized, awaitInitialized blocks, and afterwards it
 * returns at once; further marks change nothing.
 */
package com.apptimize.core.startup;

import java.util.concurrent.CountDownLatch;

/*
	Tells the threads that wait for it when setup has finished
*/
public class InitTracker {

	private final CountDownLatch initialized = new CountDownLatch(1);

	public void markInitialized() {
		initialized.countDown();
	}

	public void awaitInitialized() throws InterruptedException {
		initialized.await();
	}
}
