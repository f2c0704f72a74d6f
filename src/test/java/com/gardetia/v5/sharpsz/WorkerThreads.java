/*
 * Only threads missing from the snapshot taken before the step, and whose own class is in
 * com.gardetia, are joined. Plain Thread objects are skipped, and each join waits at most ten
 * seconds.
 */
package com.gardetia.v5.sharpsz;

import java.util.HashSet;
import java.util.Set;

/** Runs a step and waits for the app's worker threads that it started. */
final class WorkerThreads {
	static void joinAfter(Runnable step) throws InterruptedException {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		step.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getClass().getName().startsWith("com.gardetia")) {
				thread.join(10000);
			}
		}
	}
}
